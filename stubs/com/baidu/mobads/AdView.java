package com.baidu.mobads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner: an empty view that loads and shows no ad.
 */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
