// Stand-in for the UnionPay plugin's DeviceInfo: only the screen width.
package com.unionpay.uppay.util;

import android.app.Activity;

public class DeviceInfo {
	/** The activity's display width in pixels. */
	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
