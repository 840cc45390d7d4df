/*
 * Feeds a ViewPager one page per entry of drawableIds: the pager calls instantiateItem to inflate,
 * fill and attach a page, and destroyItem to detach it again. The page view itself is the key
 * handed back to the pager, which is why isViewFromObject compares by identity.
 */
package com.galdetro.mobileit.unifile.helpoverlay;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdetro.mobileit.unifile.R;

import java.util.ArrayList;

/**
 * One help overlay page per drawable id, each an overlay_imageview layout showing the drawable.
 */
public class HelpOverlayAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<Integer> drawableIds;

    public HelpOverlayAdapter(Activity activity, ArrayList<Integer> drawableIds) {
        this.activity = activity;
        this.drawableIds = drawableIds;
    }

    @Override
    public int getCount() {
        return drawableIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and added by hand below, so inflate returns the page
        // itself rather than the container.
        View page = activity.getLayoutInflater().inflate(R.layout.overlay_imageview, container, false);
        ((ImageView) page.findViewById(R.id.imgDisplay)).setImageResource(drawableIds.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
