// Stand-in for the UnionPay plugin's size helper c: sizes designed for a 480-pixel-wide screen,
// scaled to this screen's width (on 720 pixels a(20) = 30, a(30) = 45, a(50) = 75).
package com.unionpay.uppay.util;

import android.content.res.Resources;

public class c {
	private static int scale(int n) {
		return Math.round(n * Resources.getSystem().getDisplayMetrics().widthPixels / 480f);
	}

	/** A horizontal size in pixels. */
	public static int a(int n) {
		return scale(n);
	}

	/** A vertical size in pixels (may be negative). */
	public static int b(int n) {
		return scale(n);
	}

	/** A text size in sp: returned as is, since sp is already scaled to the screen's density. */
	public static int c(int n) {
		return n;
	}
}
