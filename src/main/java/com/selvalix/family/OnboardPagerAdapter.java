package com.selvalix.family;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each OnboardItem as a page inflated from onboard_item.
 */
class OnboardPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<OnboardItem> items;

    OnboardPagerAdapter(Context context, ArrayList<OnboardItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list is kept by reference, so after changing it the owner must call
        // notifyDataSetChanged.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false so the page gets container's layout params while addView below
        // attaches it exactly once.
        View page = LayoutInflater.from(context).inflate(R.layout.onboard_item, container, false);
        OnboardItem item = items.get(position);
        ((ImageView) page.findViewById(R.id.onboard_image)).setImageResource(item.getImageResId());
        ((TextView) page.findViewById(R.id.onboard_header)).setText(item.getHeader());
        ((TextView) page.findViewById(R.id.onboard_description)).setText(item.getDescription());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view, so it can be cast and removed directly.
        container.removeView((View) object);
    }
}
