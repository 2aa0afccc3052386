package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the update service's agent: it checks for no update.
 */
public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
