// Stand-in for the UnionPay plugin's colour helper h: text colours for a normal and a pressed state.
package com.unionpay.uppay.util;

import android.content.res.ColorStateList;

public class h {
	/** colors[0] normally, colors[1] while pressed. */
	public static ColorStateList a(int[] colors) {
		return new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { colors[1], colors[0] });
	}
}
