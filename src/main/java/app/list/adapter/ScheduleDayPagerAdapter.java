/*
 * Supplies the schedule's day pages to a ViewPager, one fragment per position.
 */
package app.list.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calraren.android.fragment.ScheduleDayFragment;

/**
 * One page per position, with the count fixed at construction.
 */
public class ScheduleDayPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    /**
     * Set only in the constructor, so the number of pages cannot change after the adapter is
     * attached.
     */
    private int pageCount;

    public ScheduleDayPagerAdapter(FragmentManager manager, int pageCount) {
        super(manager, pageCount);
        this.pageCount = pageCount;

    }
    @Override
    public int getCount() {
        return pageCount;
    }
    @Override
    public Fragment getItem(int position) {
        // A new ScheduleDayFragment is built for each request, so no page instance is reused here.
        return new ScheduleDayFragment(position);
    }
}
