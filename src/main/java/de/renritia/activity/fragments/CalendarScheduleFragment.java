/*
 * Runs the calendar's schedule tab. The list is bound with a footer naming how many months ahead
 * are covered. Each updateContent call attaches CalendarActivity's schedule adapter or refreshes
 * it, restores the stored schedule scroll position once and shows the no-games notice when nothing
 * is listed. setupListView must come after the root view is inflated, since initList throws
 * otherwise.
 */
package de.renritia.activity.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.activity.CalendarActivity;
import de.renritia.activity.DetailActivity;
import de.renritia.core.Settings;
import de.renritia.model.Game;
import de.renritia.widget.adapter.BoundListAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

public class CalendarScheduleFragment extends AbstractListFragment {

	// INTERFACE

	@Override
	public void setupListView(LayoutInflater inflater) {

		/**
		 * Click listener
		 */
		initList(R.id.calendar_list, new ScheduleClickListener());

		/**
		 * Footer
		 */
		int monthsAfter = Settings.getInstance().favorites_months_after;
		// A favorites_months_after of 1 picks the singular text; a value of 6 is formatted into
		// the plural text, and list_footer_calendar_3 follows.
		String text1 = monthsAfter == 1 ? getString(R.string.list_footer_calendar_1)
				: String.format(getString(R.string.list_footer_calendar_2),
						monthsAfter);
		String text2 = getString(R.string.list_footer_calendar_3);

		String text = String.format("%s %s", text1, text2);
		View listFooter = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
		((TextView) listFooter.findViewById(R.id.favorites_list_footer_text)).setText(text);
		// The footer only carries the hint, so it is disabled rather than acting as a list item.
		listFooter.setEnabled(false);
		listView.addFooterView(listFooter);
	}

	@Override
	public void updateContent(boolean reloadList) {
		AppLog.debug(this, "update", "Updating view content");

		if (getActivity() == null) {
			AppLog.debug(this, "update", "Fragment is currently not attached to activity");
			return;
		}

		// The activity owns this adapter; it may be null, which the checks below allow.
		BoundListAdapter adapter = ((CalendarActivity) getActivity()).scheduleAdapter;

		/**
		 * Assign adapter to the list view
		 */
		if (reloadList) {

			final StickyListHeadersListView list = (StickyListHeadersListView) rootView.findViewById(R.id.calendar_list);
			if (list.getAdapter() != adapter) {
				list.setAdapter(adapter);
			} else {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Reset list position after data loading
			AppLog.debug(this, "update", "Resetting saved scroll position");

			// The runnable runs later on the UI thread, when the activity may be gone, hence the
			// null check. scrollPositionSchedule is reset to 0 once applied, so it is used only
			// once.
			list.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null) {
						return;
					}

					if (((CalendarActivity) getActivity()).scrollPositionSchedule > 0) {
						list.setSelection(((CalendarActivity) getActivity()).scrollPositionSchedule);

						AppLog.debug(this, "run", "List position set to savedScrollPositionSchedules=" + ((CalendarActivity) getActivity()).scrollPositionSchedule);
						((CalendarActivity) getActivity()).scrollPositionSchedule = 0;
					}
				}
			});
		}

		/**
		 * Show notice if no data available
		 */
		if (adapter != null && adapter.getCount() != 0) {
			rootView.findViewById(R.id.info_nogames).setVisibility(View.GONE);

			AppLog.debug(this, "update", "Finished updating view content");
		} else {
			rootView.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
		}
	}

	// CLASSES

	public class ScheduleClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			AppLog.debug(this, "onItemClick", "Item " + position + " clicked");

			if (getActivity() == null) {
				return;
			}

			Intent detailIntent = new Intent(getActivity(), DetailActivity.class);

			// Unlike the results tab, the position is resolved through getAwayListItem with the
			// same showAwayGames flag.
			Game game = ((CalendarActivity) getActivity()).getLeague()
					.getAwayListItem(position, ((CalendarActivity) getActivity()).showAwayGames);

			if (game != null) {
				// The extra key is the package name plus ".game", so the detail screen must read
				// that same key.
				String param = getActivity().getPackageName() + '.' + "game";
				detailIntent.putExtra(param, game);

				startActivity(detailIntent);
			}
		}
	}
}
