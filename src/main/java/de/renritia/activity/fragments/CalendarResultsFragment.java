/*
 * Fills the calendar's results tab from the adapter held by CalendarActivity. setupListView binds
 * the list, the click listener and a month-range footer; updateContent swaps or refreshes the
 * adapter, restores a saved scroll position once and toggles the no-games notice. Both read
 * rootView, so the view must already be inflated.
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

public class CalendarResultsFragment extends AbstractListFragment {

	// INTERFACE

	@Override
	public void setupListView(LayoutInflater inflater) {

		/**
		 * Click listener
		 */
		initList(R.id.results_list, new ResultsClickListener());

		/**
		 * Footer
		 */
		int monthsBefore = Settings.getInstance().favorites_months_before;
		// With favorites_months_before at 1 the singular string is used; at 3 the number is
		// formatted into the plural string, and list_footer_calendar_3 is appended after a space.
		String text1 = monthsBefore == 1 ? getString(R.string.list_footer_calendar_results_1)
				: String.format(getString(R.string.list_footer_calendar_results_2),
						monthsBefore);
		String text2 = getString(R.string.list_footer_calendar_3);

		String text = String.format("%s %s", text1, text2);
		View listFooter = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
		((TextView) listFooter.findViewById(R.id.favorites_list_footer_text)).setText(text);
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

		BoundListAdapter adapter = ((CalendarActivity) getActivity()).resultsAdapter;

		if (reloadList) {

			final StickyListHeadersListView list = (StickyListHeadersListView) rootView.findViewById(R.id.results_list);
			// The adapter is set only when it differs, which avoids resetting a list that already
			// shows it; otherwise notifyDataSetChanged just refreshes the rows.
			if (list.getAdapter() != adapter) {
				list.setAdapter(adapter);
			} else {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Reset list position after data loading
			AppLog.debug(this, "update", "Resetting saved scroll position");

			// Posting delays setSelection until the list has taken the new data. The saved
			// position is cleared to 0 after use so later reloads do not jump back to it; a
			// position of 0 needs no restore.
			list.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null) {
						return;
					}

					if (((CalendarActivity) getActivity()).scrollPositionResults > 0) {
						list.setSelection(((CalendarActivity) getActivity()).scrollPositionResults);

						AppLog.debug(this, "run", "List position set to savedScrollPositionResults=" + ((CalendarActivity) getActivity()).scrollPositionResults);
						((CalendarActivity) getActivity()).scrollPositionResults = 0;
					}
				}
			});
		}

		// A null adapter counts as empty, so the notice is shown.
		if (adapter != null && adapter.getCount() != 0) {
			rootView.findViewById(R.id.info_nogames).setVisibility(View.GONE);

			AppLog.debug(this, "update", "Finished updating view content");
		} else {
			rootView.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
		}
	}

	// CLASSES

	public class ResultsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			AppLog.debug(this, "onItemClick", "Item " + position + " clicked");

			if (getActivity() == null) {
				return;
			}

			Intent detailIntent = new Intent(getActivity(), DetailActivity.class);

			// The clicked position is resolved through the league's home list item together with
			// the activity's showAwayGames flag; a null game opens nothing.
			Game game = ((CalendarActivity) getActivity()).getLeague().getHomeListItem(position, ((CalendarActivity) getActivity()).showAwayGames);

			if (game != null) {
				String param = getActivity().getPackageName() + '.' + "game";
				detailIntent.putExtra(param, game);

				startActivity(detailIntent);
			}
		}
	}
}
