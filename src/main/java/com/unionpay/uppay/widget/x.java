package com.unionpay.uppay.widget;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

final class x implements View.OnClickListener {
    final w c;
    final RelativeLayout a;
    final Activity b;

    x(w itemList, RelativeLayout layout, Activity activity) {
        this.c = itemList;
        this.a = layout;
        this.b = activity;
    }

    @Override
    public final void onClick(View view) {
        // Clearing removes the five-item list and the "more" button, so the full list replaces
        // both.
        this.a.removeAllViews();
        this.c.f = this.c.a(this.c.e.length, this.b);
        this.a.addView(this.c.f);
    }
}
