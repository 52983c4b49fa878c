/*
 * Shows the league table using the adapter held by the hosting BaseTeamActivity, with a sponsor
 * footer under the list and a no-games message when the table is empty. updateContent binds or
 * refreshes the adapter and loads the selected team's table sponsor. It then restores a saved
 * scroll position once the list has taken the new data.
 */
package de.renritia.activity.fragments;

import android.view.LayoutInflater;
import android.view.View;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.activity.BaseTeamActivity;
import de.renritia.model.Group;
import de.renritia.widget.adapter.BoundListAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

public class StandingsFragment extends AbstractListFragment {
    private View footerView;

    @Override
    public void setupListView(LayoutInflater inflater) {
        initList(R.id.standings_list, null);

        // The footer is added once here during setup; updateContent only refills the sponsor image
        // inside it.
        footerView = inflater.inflate(R.layout.fragment_list_footer_sponsor, null, true);
        listView.addFooterView(footerView);
    }

    @Override
    public void updateContent(boolean updateAdapterContent) {
        AppLog.debug(this, "update", "Updating view content");

        // When the fragment is detached, the activity-held adapter cannot be reached, so the call
        // is reported as an exception and the view is left as it was.
        if (getActivity() == null) {
            AppLog.debug(this, "update", "Fragment is currently not attached to activity");
            Application.reportException(new Exception("StandingsFragment is currently not attached to activity"));
            return;
        }

        final BoundListAdapter standingsAdapter = ((BaseTeamActivity) getActivity()).standingsAdapter;

        if (standingsAdapter != null && updateAdapterContent) {
            StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(R.id.standings_list);
            // The adapter is set only on first bind or when the activity swapped it; otherwise a
            // data-changed notice refreshes the rows without rebinding.
            if (listView.getAdapter() != standingsAdapter) {
                listView.setAdapter(standingsAdapter);
            } else {
                standingsAdapter.notifyDataSetChanged();
            }

            Group group = ((BaseTeamActivity) getActivity()).getSelectedTeam();
            View sponsor_container = footerView.findViewById(R.id.list_footer_sponsor);
            AppUtils.loadSponsorImage(getActivity(), sponsor_container, R.id.table_sponsor, (group != null) ? group.tableSponsor : null, false);

            AppLog.debug(this, "update", "Resetting saved scroll position");
            // Posting defers the selection until after the list has processed the new data; the
            // activity may be gone by then, hence the check inside.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        // The activity has been destroyed already
                        return;
                    }
                    // A saved position is applied once and then cleared to 0, so later refreshes
                    // do not jump back. Without one, the initial_position argument moves the list
                    // to position 1.
                    if (((BaseTeamActivity) getActivity()).standingsScrollPosition > 0) {
                        listView.setSelection(((BaseTeamActivity) getActivity()).standingsScrollPosition);
                        AppLog.debug(this, "run", "List position set to savedScrollPositionStandings=" + (((BaseTeamActivity) getActivity()).standingsScrollPosition));
                        ((BaseTeamActivity) getActivity()).standingsScrollPosition = 0;
                    } else if (getArguments() != null && getArguments().getBoolean("initial_position")) {
                        listView.setSelection(1);
                    }
                }
            });
        }

        AppLog.debug(this, "update", "Showing/hiding no games view");
        // A missing adapter counts as empty, so the message shows even when nothing could be
        // bound.
        if ((standingsAdapter == null) || (standingsAdapter.getCount() == 0)) {
            rootView.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.info_nogames).setVisibility(View.GONE);
            AppLog.debug(this, "update", "Finished updating view content");
        }
    }
}
