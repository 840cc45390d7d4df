/*
 * Item-click listener that applies the same timing rule to adapter views: a click within 300 ms of
 * the previous one on any item calls onDoubleClick, otherwise onSingleClick, with the click's
 * arguments passed through unchanged.
 */
package com.galdetro.mobileit.unifile;

import android.view.View;
import android.widget.AdapterView;

public abstract class DoubleClickListener implements AdapterView.OnItemClickListener {

    //The time in milliseconds between two clicks
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

    long lastClickTime = 0;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(adapterView, view, i, l);
        }else{
            onSingleClick(adapterView, view, i, l);
        }
        // The time is stored after every click, so rapid clicks chain: clicks at 0, 200 and 400 ms
        // give single, double, double.
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(AdapterView<?> adapterView, View view, int i, long l);
    public abstract void onDoubleClick(AdapterView<?> adapterView, View view, int i, long l);
}
