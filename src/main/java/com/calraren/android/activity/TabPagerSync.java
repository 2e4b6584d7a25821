package com.calraren.android.activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

class TabPagerSync implements TabLayout.d_2 {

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
    public void a(TabLayout.Tab tab) {

    }

    @Override
    public void b(TabLayout.Tab tab) {

    }

    @Override
    public void c(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.getPosition());
    }
}
