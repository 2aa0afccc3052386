package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics service's agent: it takes the calls the app makes and sends nothing.
 */
public class MobclickAgent {
	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
