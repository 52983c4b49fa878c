/*
 * Builds the calendar pager's pages: position 0 is a results list and the other position is a
 * schedule list, each titled from string resources. refreshTabs calls notifyDataSetChanged, which
 * makes the pager call getItemPosition for every page it holds; that is where each
 * ListFragmentBase page rebinds its content.
 */
package de.renritia.widget.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.activity.Application;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.fragments.CalendarResultsFragment;
import de.renritia.activity.fragments.CalendarScheduleFragment;
import de.renritia.activity.fragments.ListFragmentBase;
import de.renritia.activity.fragments.ListPagerAdapter;
import de.tustengern.app.R;

/**
 * The two pages of the club calendar: results and schedule.
 */
public class TabPagerAdapter extends ListPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 gives the schedule page; since getCount is 2, only 0 and 1
		// occur.
		return position == 0
				? BaseFragment.create(CalendarResultsFragment.class, R.layout.fragment_results, 0)
				: BaseFragment.create(CalendarScheduleFragment.class, R.layout.fragment_calendar_schedule, 0);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return Application.getInstance().getString(position == 0 ? R.string.action_results : R.string.action_schedule);
	}

	@Override
	public int getItemPosition(Object object) {
		// The pages rebind the adapters that CalendarActivity has built meanwhile
		if (object instanceof ListFragmentBase) {
			((ListFragmentBase) object).updateContent(true);
		}
		// The inherited result keeps each page where it is, so the pages are updated in place
		// rather than rebuilt.
		return super.getItemPosition(object);
	}

	/**
	 * Rebinds both pages to the current calendar lists.
	 */
	public void refreshTabs() {
		notifyDataSetChanged();
	}
}
