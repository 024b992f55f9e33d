/*
 * A do-nothing page-change listener to extend, so a screen that only needs onPageSelected does not
 * have to stub the two scroll callbacks.
 */
package com.brivatia.peanuthull.wrapper;

import androidx.viewpager.widget.ViewPager;

/**
 * OnPageChangeListener 空实现,按需重写
 */
public class PageChangeWrapper implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
