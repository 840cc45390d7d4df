/*
 * Base click listener that tells a double click from a single one by timing: a click within 300 ms
 * of the previous one goes to onDoubleClick, and any other goes to onSingleClick.
 */
package com.galdetro.mobileit.unifile;

import android.view.View;

public abstract  class BreadCrumbItemClick  implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v);
        }else{
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);




}
