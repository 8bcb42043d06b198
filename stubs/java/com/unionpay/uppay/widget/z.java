// Stand-in for the UnionPay plugin's label z: a TextView with its text, size (sp) and colour.
package com.unionpay.uppay.widget;

import android.content.Context;
import android.widget.TextView;

public class z extends TextView {
	public z(Context context, int textSizeSp, int color, String text) {
		super(context);
		setText(text);
		setTextSize(textSizeSp);
		setTextColor(color);
	}
}
