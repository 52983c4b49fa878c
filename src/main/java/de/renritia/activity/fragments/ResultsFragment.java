/*
 * Drives a team's results tab from the adapter on BaseTeamActivity. setupListView binds the list
 * and click listener and keeps the months footer in a field. updateContent, which needs that
 * footer, reattaches or refreshes the adapter, restores the saved scroll position once, shows the
 * footer hint only in favorites mode and toggles the no-games notice.
 */
package de.renritia.activity.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.activity.BaseTeamActivity;
import de.renritia.activity.DetailActivity;
import de.renritia.core.Settings;
import de.renritia.model.Game;
import de.renritia.widget.adapter.BoundListAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

public class ResultsFragment extends AbstractListFragment {

	/**
	 * Kept so updateContent can show or hide the hint; it is null until setupListView runs.
	 */
	private View footerView;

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
		// A favorites_months_before of 1 selects list_header_results_1; any other value, say 2, is
		// formatted into list_header_results_2, and list_header_results_3 is appended.
		String text1 = monthsBefore == 1 ? getString(R.string.list_header_results_1)
				: String.format(getString(R.string.list_header_results_2),
						monthsBefore);
		String text2 = getString(R.string.list_header_results_3);

		String text = String.format("%s %s", text1, text2);
		footerView = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
		((TextView) footerView.findViewById(R.id.favorites_list_footer_text)).setText(text);
		listView.addFooterView(footerView);
	}

	@Override
	public void updateContent(boolean reloadList) {
		AppLog.debug(this, "update", "Updating view content");

		if (getActivity() == null) {
			AppLog.debug(this, "update", "Fragment is currently not attached to activity");
			return;
		}

		BoundListAdapter adapter = ((BaseTeamActivity) getActivity()).resultsAdapter;

		/**
		 * Assign adapter to the list view
		 */
		if (adapter != null && reloadList) {

			final StickyListHeadersListView list = (StickyListHeadersListView) rootView.findViewById(R.id.results_list);
			if (list.getAdapter() != adapter) {
				list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			// Reset list position after data loading
			AppLog.debug(this, "update", "Resetting saved scroll position");

			// The selection is deferred so it applies after the list has taken the new data. The
			// activity check covers the fragment detaching in between, and resultsScrollPosition
			// is zeroed so the restore happens once.
			list.post(new Runnable() {
				@Override
				public void run() {

					if (getActivity() == null) {
						return;
					}

					if (((BaseTeamActivity) getActivity()).resultsScrollPosition > 0) {
						list.setSelection(((BaseTeamActivity) getActivity()).resultsScrollPosition);

						AppLog.debug(this, "run", "List position set to savedScrollPositionResults=" + ((BaseTeamActivity) getActivity()).resultsScrollPosition);
						((BaseTeamActivity) getActivity()).resultsScrollPosition = 0;
					}
				}
			});
		}

		/**
		 * Show footer with month hint
		 */
		if (((BaseTeamActivity) getActivity()).isFavoritesMode()
				&& Settings.getInstance().favorites_months_before > 0) {
			// The hint is shown only in favorites mode with a positive month setting; otherwise
			// the inner favorites_list_footer view is hidden, while the footer view itself stays
			// added to the list.
			footerView.findViewById(R.id.favorites_list_footer).setVisibility(View.VISIBLE);
		} else {
			footerView.findViewById(R.id.favorites_list_footer).setVisibility(View.GONE);
		}

		/**
		 * Show notice if no data available
		 */
		if (adapter != null && adapter.getCount() != 0) {
			// A missing or empty adapter leaves the no-games notice visible.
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

			// Unlike the calendar tabs, the game is looked up by raw position with getFirstItem; a
			// null result opens no detail screen.
			Game game = ((BaseTeamActivity) getActivity()).getLeague().getFirstItem(position);

			if (game != null) {
				String param = getActivity().getPackageName() + '.' + "game";
				detailIntent.putExtra(param, game);

				startActivity(detailIntent);
			}
		}

	}
}
