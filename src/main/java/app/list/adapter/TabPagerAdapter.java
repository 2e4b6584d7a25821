/*
 * Supplies fragments for a view pager. Each tab's fragment is created the first time it is asked
 * for and cached in a field, so later calls return the same instance. With shift set, page indexes
 * are offset by two, so page 0 shows the schedule tab and page 1 the horoscope tab. Any index
 * outside the named cases falls to a single shared default fragment.
 */
package app.list.adapter;

import com.calraren.android.fragment.DefaultTabFragment;
import com.calraren.android.fragment.FavoriteFragment;
import com.calraren.android.fragment.HoroscopeFragment;
import com.calraren.android.fragment.MediaFragment;
import com.calraren.android.fragment.ScheduleFragment;
import com.calraren.android.fragment.SearchFragment;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
	private int pageCount;
	private boolean shiftIndex;

    private SearchFragment firstTab;
    private SearchFragment secondTab;
    private SearchFragment thirdTab;
    private SearchFragment fourthTab;
    private SearchFragment fifthTab;

	public TabPagerAdapter(androidx.fragment.app.FragmentManager fm, int count, boolean shift) {
        super(fm, count);
		pageCount = count;
		// shiftIndex also goes to ScheduleFragment when that fragment is created.
		shiftIndex = shift;
	}

	@Override
	public SearchFragment getItem(int index) {
		if (shiftIndex) {
            // Example: with shift on, page 1 becomes index 3 and gets the HoroscopeFragment.
            index += 2;
        }
        switch (index) {
			case 0:
                if (firstTab == null) {
                    firstTab = new MediaFragment();
                }
                return firstTab;
			case 1:
                if (secondTab == null) {
                    secondTab = new FavoriteFragment();
                }
                return secondTab;
			case 2:
                if (thirdTab == null) {
                    thirdTab = new ScheduleFragment(shiftIndex);
                }
                return thirdTab;
			case 3:
                if (fourthTab == null) {
                    fourthTab = new HoroscopeFragment();
                }
                return fourthTab;
			// Every index other than 0 to 3 after shifting, such as 4 or above, returns the same
			// cached DefaultTabFragment.
			default:
                if (fifthTab == null) {
                    fifthTab = new DefaultTabFragment();
                }
                return fifthTab;
		}
	}

	@Override
	public int getCount() {
		// The page count is fixed at construction and does not depend on how many cases getItem
		// handles.
		return pageCount;
	}
}
