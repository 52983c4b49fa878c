/*
 * Supplies the team screen's pager with standings, results and schedule pages, plus a squad page
 * when the current selection has a first league. Fragments are created once per position and
 * cached. notifyDataSetChanged recomputes the page count from getDataCache. Both instantiateItem
 * and getItemPosition push updateContent to list fragments with the updateRequested flag, so that
 * flag must be set before a refresh is triggered.
 */
package de.renritia.activity.fragments;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.AppLog;
import de.renritia.activity.Application;
import de.renritia.core.DataCache;
import de.tustengern.app.R;

public class TeamPagerAdapter extends ListPagerAdapter {

	/**
	 * The count is 3 pages without a league and 4 with one; it is recomputed only in
	 * notifyDataSetChanged.
	 */
	private int pageCount = 3;

	private boolean updateRequested;

	private int initialPosition;

	/**
	 * Cache keyed by page position, so getItem returns one instance per page.
	 */
	private SparseArray<Fragment> fragments = new SparseArray<>();

	public TeamPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment;

		if (fragments.get(position) != null) {
			fragment = fragments.get(position);
		} else {

			switch (position) {
				case 0:
					fragment = BaseFragment.create(StandingsFragment.class, R.layout.fragment_standings, 0);
					break;

				case 1:
					fragment = BaseFragment.create(ResultsFragment.class, R.layout.fragment_results, 0);
					break;

				case 2:
					fragment = BaseFragment.create(ScheduleFragment.class, R.layout.fragment_schedule, 0);
					break;

				case 3:
					fragment = BaseFragment.create(SquadFragment.class, R.layout.fragment_squad, 0);
					break;

				default:
					throw new RuntimeException("Invalid item position " + position);
			}

			fragments.put(position, fragment);
		}

		// Any positive initialPosition marks whichever fragment is returned, not only the page at
		// that position. The arguments are never null here because create always sets them.
		if (initialPosition > 0) {
			fragment.getArguments().putBoolean("initial_position", true);
		}

		return fragment;
	}

	@Override
	public void notifyDataSetChanged() {

		AppLog.debug(this, "notifyDataSetChanged", "Data set has changed");

		// A selection whose firstLeague is non-null gives 4 and adds the squad tab; a null
		// selection or a null league gives 3.
		pageCount = (getDataCache().selection != null && getDataCache().selection.firstLeague() != null)
				? 4
				: 3;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public int getItemPosition(Object object) {

		// Every position query also refreshes list fragment content, reloading the list when
		// updateRequested is true.
		updateFragment(object);

		// Don't reuse fragment if the squad item disappeared
		if (object instanceof SquadFragment && pageCount < 4) {
			return POSITION_NONE;
		} else {
			return super.getItemPosition(object);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		AppLog.debug(this, "instantiateItem", "Instantiating item at position " + position);

		Object item = super.instantiateItem(container, position);
		// Content is also refreshed on every instantiation, which covers pages rebuilt after being
		// destroyed.
		updateFragment(item);

		return item;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return Application.getInstance().getString(R.string.action_standings);
			case 1:
				return Application.getInstance().getString(R.string.action_results);
			case 2:
				return Application.getInstance().getString(R.string.action_schedule);
			case 3:
				return Application.getInstance().getString(R.string.action_squad);
			// Positions beyond the squad page have no title.
			default:
				return null;
		}
	}

	public void setInitialPosition(int initialPosition) {
		this.initialPosition = initialPosition;
	}

	public void setUpdateRequested(boolean updateRequested) {
		this.updateRequested = updateRequested;
	}

	protected DataCache getDataCache() {
		return DataCache.getInstance();
	}

	private void updateFragment(Object object) {

		// Update fragment if it supports content updates
		if (object instanceof ListFragmentBase) {

			ListFragmentBase fragment = (ListFragmentBase) object;
			AppLog.debug(this, "getItemPosition", "Updating item " + fragment.getClass().getSimpleName());

			fragment.updateContent(updateRequested);

		} else {

			AppLog.debug(this, "getItemPosition", "Got non-updatable fragment of type " + object.getClass().getName());
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		AppLog.debug(this, "destroyItem", "Destroying item at position " + position + ", object: " + object);
		super.destroyItem(container, position, object);
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		AppLog.debug(this, "restoreState", "Restoring state");
		super.restoreState(parcelable, classLoader);
	}
}
