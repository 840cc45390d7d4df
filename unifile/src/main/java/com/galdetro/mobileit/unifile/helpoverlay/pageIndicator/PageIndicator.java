package com.galdetro.mobileit.unifile.helpoverlay.pageIndicator;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator shows a visual indicator of the total number of views
 * and the currently visible view.
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view pass your ViewPager
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view pass your ViewPager
     * @param initialPosition pass your indicator position
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set the current page to {@code item}.
     *
     * @param item Item index to select
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener pass your ViewPager.OnPageChangeListener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the pages of the ViewPager have changed.
     */
    void notifyDataSetChanged();
}
