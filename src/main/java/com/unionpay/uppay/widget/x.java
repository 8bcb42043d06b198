/*
 * Click handler for the list's more button: it empties the item container, which also removes the
 * button, refills it with rows for every item and stores those rows back in the list's itemRows.
 */
package com.unionpay.uppay.widget;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

final class x implements View.OnClickListener {
    final w itemList;
    final RelativeLayout itemLayout;
    final Activity activity;

    x(w itemList, RelativeLayout itemLayout, Activity activity) {
        this.itemList = itemList;
        this.itemLayout = itemLayout;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.itemLayout.removeAllViews();
        this.itemList.itemRows = this.itemList.createItemRows(this.itemList.items.length, this.activity);
        this.itemLayout.addView(this.itemList.itemRows);
    }
}
