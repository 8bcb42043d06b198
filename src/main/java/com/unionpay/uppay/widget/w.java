/*
 * Builds a titled list of strings as a relative layout: the title on top, then rows of items. Two
 * items share a row when both fit a column; otherwise an item gets a row to itself. At most five
 * items show at first. When there are more, an underlined button is added whose x listener
 * replaces the rows with the full list. items and itemRows are package-visible so x can rebuild
 * and store the new rows. View ids link the parts: 10030 for the title, 10031 for the row layout
 * and 10015 plus the index for each item.
 */
package com.unionpay.uppay.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.unionpay.uppay.util.DeviceInfo;

public final class w extends RelativeLayout {
    private int sideMargin = 0;
    private int columnGap = 0;
    /**
     * Derived once in the constructor from the screen width; createItemRows uses it to decide
     * pairing and to place the right column.
     */
    private int columnWidth;

    private String title;
    String[] items;
    ViewGroup itemRows;

    /**
     * context must be an Activity, since the width lookup and the more button both cast it.
     */
    public w(Context context, String title, String[] items) {
        super(context);
        this.title = title;
        this.items = items;

        sideMargin = com.unionpay.uppay.util.c.a(30);
        columnGap = com.unionpay.uppay.util.c.a(50);
        // Width of one column: screen width minus both side margins, the gap and c.a(20), halved.
        // E.g. 720 wide with margins 45, gap 75, c.a(20)=30 gives (720-90-75-30)/2 = 262.
        columnWidth = (DeviceInfo.getScreenWidth((Activity) context) - this.sideMargin * 2 - columnGap - com.unionpay.uppay.util.c.a(20)) / 2;

        z titleView = new z(context, 18, Color.BLACK, this.title);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = com.unionpay.uppay.util.c.a(20);
        titleView.setId(10030);
        addView(titleView, lp);

        if (this.items != null) {
            RelativeLayout itemLayout = new RelativeLayout(context);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, 10030);
            lp.topMargin = com.unionpay.uppay.util.c.b(10);
            addView(itemLayout, lp);

            // E.g. 8 items give itemSize 5 and a button for the other three; 3 items give 3 and no
            // button.
            int itemSize = Math.min(this.items.length, 5);
            this.itemRows = createItemRows(itemSize, context);
            itemLayout.addView(this.itemRows);

            if (this.items.length > itemSize) {
                Button moreButton = new Button(context);
                moreButton.setText(com.unionpay.uppay.util.l.aI);
                moreButton.setTextSize(com.unionpay.uppay.util.c.c(16));
                moreButton.setBackgroundColor(Color.TRANSPARENT);
                moreButton.setTextColor(com.unionpay.uppay.util.h.a(new int[]{-15570006, Color.RED}));
                moreButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // 10031 is the id createItemRows gives its row layout, so the button sits under
                // the list.
                lp.addRule(RelativeLayout.BELOW, 10031);
                lp.topMargin = com.unionpay.uppay.util.c.b(-5);
                lp.leftMargin = com.unionpay.uppay.util.c.a(20);
                moreButton.setLayoutParams(lp);
                itemLayout.addView(moreButton);
                Activity activity = (Activity) getContext();

                moreButton.setOnClickListener(new x(this, itemLayout, activity));
            }
        }
    }

    /**
     * Measures the tight pixel bounds of the whole string as drawn with paint.
     */
    private static int textWidth(String text, TextPaint paint) {
        Rect bound = new Rect();
        paint.getTextBounds(text, 0, text.length(), bound);
        return bound.width();
    }

    /**
     * Lays out items 0..itemSize-1 with ids 10015 + index; itemSize must not exceed items.length.
     * When items is null it returns an empty layout with no layout params.
     */
    RelativeLayout createItemRows(int itemSize, Context context) {
        RelativeLayout rowLayout = new RelativeLayout(context);
        rowLayout.setId(10031);
        if (this.items != null) {
            int i = 0;
            while (i < itemSize) {
                String leftText = this.items[i];
                z leftTextView = new z(getContext(), 16, -7764088, leftText);
                leftTextView.setSingleLine();
                leftTextView.setId(10015 + i);
                TextPaint paint = leftTextView.getPaint();
                int leftWidth = textWidth(leftText, paint);
                // Each later left item sits below the view with the previous id, which is the last
                // item of the previous row whether that row held one item or two.
                if (i > 0) {
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.BELOW, leftTextView.getId() - 1);
                    lp.topMargin = com.unionpay.uppay.util.c.b(5);
                    lp.bottomMargin = com.unionpay.uppay.util.c.b(5);
                    leftTextView.setLayoutParams(lp);
                }
                rowLayout.addView(leftTextView);

                ++i;
                // Stops after a left item when nothing is left to pair it with, e.g. the fifth of
                // five items.
                if (i >= itemSize) {
                    break;
                }

                // The right item is measured with the left item's paint; both views use size 16.
                String rightText = this.items[i];
                // two items share a row only when both fit into a column
                if (leftWidth <= columnWidth && textWidth(rightText, paint) <= columnWidth) {
                    // Only the left item is fixed to the column width. The right one starts at
                    // columnWidth + columnGap, e.g. 262 + 75 = 337.
                    leftTextView.setWidth(columnWidth);
                    z rightTextView = new z(getContext(), 16, -7764088, rightText);
                    rightTextView.setId(10015 + i);
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    if (i > 1) {
                        // id minus two is the left partner's anchor, so both items share one top
                        // edge; in the first row (i == 1) neither is anchored.
                        lp.addRule(RelativeLayout.BELOW, rightTextView.getId() - 2);
                        lp.topMargin = com.unionpay.uppay.util.c.b(5);
                        lp.bottomMargin = com.unionpay.uppay.util.c.b(5);
                    }
                    lp.leftMargin = columnWidth + columnGap;
                    rightTextView.setLayoutParams(lp);
                    rightTextView.setWidth(columnWidth);
                    rowLayout.addView(rightTextView);
                    // Steps past the paired item. When the pair does not fit, i is left as it is,
                    // and the next pass puts that item at the start of a new row. For example,
                    // widths 200 and 300 with a column of 262 give two rows.
                    ++i;
                }
            }

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = this.sideMargin;
            lp.rightMargin = this.sideMargin;
            rowLayout.setLayoutParams(lp);
            return rowLayout;
        } else {
            return rowLayout;
        }
    }
}
