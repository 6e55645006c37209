/*
 * Serves a fixed list of ready-built page views to a ViewPager, adding a page to the container
 * when it is needed and removing it when it is destroyed. Each page's title is the categories
 * entry at the same position, so the array needs at least as many entries as there are pages, or
 * getPageTitle throws.
 */
package com.jallevan.perfectshoes;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The catalog pages, one a category, titled from the categories array.
 */
public class MainPagerAdapter extends PagerAdapter {

    private List<View> pages;
    private String[] titles;

    public MainPagerAdapter(Context context, List<View> pages) {
        this.pages = pages;
        titles = context.getResources().getStringArray(R.array.categories);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        // The view itself is the page key, which is why isViewFromObject compares by identity.
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
