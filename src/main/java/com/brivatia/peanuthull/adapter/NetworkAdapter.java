/*
 * ViewPager adapter over a fixed list of pages. Each page object is the View itself, so
 * isViewFromObject is an identity check, instantiateItem adds the view to the container and
 * destroyItem removes it again.
 */
package com.brivatia.peanuthull.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * 有线和无线网络设置页
 */
public class NetworkAdapter extends PagerAdapter {
    private final ArrayList<View> mViews;

    public NetworkAdapter(ArrayList<View> views) {
        // The caller's list is stored, not copied, so getCount follows any later changes to it.
        this.mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
