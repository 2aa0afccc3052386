package com.baidu.mobads;

import android.app.Activity;

/**
 * Stand-in for the ad service's icon ads: it loads no ad.
 */
public class IconsAd {
	public IconsAd(Activity activity) {
	}

	public void loadAd(Activity activity) {
	}
}
