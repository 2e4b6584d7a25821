/*
 * Keeps a ViewPager in step with a TabLayout: selecting a tab moves the pager to the page with the
 * same index.
 */
package com.calraren.android.activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

class TabPagerSync implements TabLayout.OnTabSelectedListener {

    // Variables
    final Schedule schedule;
    final ViewPager pager;

    // === CONSTRUCTOR ===
    TabPagerSync(Schedule schedule, ViewPager pager) {
        this.schedule = schedule;
        this.pager = pager;
    }

    // === IMPLEMENTED METHODS ===
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab position is used directly as the page index, so tabs and pages must be in the same
        // order; reselect and unselect do nothing.
        pager.setCurrentItem(tab.getPosition());
    }
}
