/*
 * Shows a sticky-header table of goalscorer rows. The host calls configure to hand over the rows
 * and display flags before the view is built. onSaveInstanceState writes the same values under
 * matching keys and onCreateView reads them back, so a fragment recreated by the system rebuilds
 * the same adapter.
 */
package de.renritia.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.renritia.model.Sport;
import de.renritia.widget.adapter.GoalscorersAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GoalscorersFragment extends Fragment {

	private ArrayList<HashMap<String, Object>> entries;

	private Sport sport;

	private boolean isSquad;

	private boolean hasCards;

	private boolean hasTimePenalties;

	private boolean hasPenaltyGoals;

	private boolean isGoalsTab;

	private StickyListHeadersListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_goalscorers, null);

		// After recreation the fields set by configure are gone, so they come from the saved
		// state. On first creation the fields stay as configure left them, and entries may be null
		// if configure was never called.
		if (savedInstanceState != null) {
			entries = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("entries");
			sport = (Sport) savedInstanceState.getSerializable("sport");
			isSquad = savedInstanceState.getBoolean("isSquad");
			hasCards = savedInstanceState.getBoolean("hasCards");
			hasTimePenalties = savedInstanceState.getBoolean("hasTimePenalties");
			hasPenaltyGoals = savedInstanceState.getBoolean("hasPenaltyGoals");
			isGoalsTab = savedInstanceState.getBoolean("isGoalsTab");
		}

		// Create list adapter
		listView = (StickyListHeadersListView) contentView.findViewById(R.id.goalscorers_list);
		// The key array and the view id array are paired by position, so an added column needs an
		// entry at the same index in both. The sport and the configured flags pass straight
		// through to the adapter.
		GoalscorersAdapter adapter = new GoalscorersAdapter(getContext(),
				entries, R.layout.fragment_goalscorers_header, R.layout.fragment_goalscorers_row,
				new String[] {
						"place",
						"name",
						"goals",
						"goalsAverage",
						"goalsPenalty",
						"goalsPenaltyPercent",
						"cards",
						"cardsAverage",
						"timePenalties",
						"timePenaltiesAverage",
						"appearances",
						"team.name" },
				new int[] {
						R.id.place,
						R.id.name,
						R.id.goals,
						R.id.goals_average,
						R.id.goalsPenalty,
						R.id.goalsPenalty_average,
						R.id.cards,
						R.id.cards_average,
						R.id.timePenalties,
						R.id.timePenalties_average,
						R.id.appearances,
						R.id.teamName }, "team.name",
						sport, isSquad, hasCards, hasTimePenalties, hasPenaltyGoals,
						isGoalsTab);

		listView.setAdapter(adapter);

		return contentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match those read in onCreateView. entries is stored as a Serializable,
		// so the values inside its maps must be serializable too.
		outState.putSerializable("entries", entries);
		outState.putSerializable("sport", sport);
		outState.putBoolean("isSquad", isSquad);
		outState.putBoolean("hasCards", hasCards);
		outState.putBoolean("hasTimePenalties", hasTimePenalties);
		outState.putBoolean("hasPenaltyGoals", hasPenaltyGoals);
		outState.putBoolean("isGoalsTab", isGoalsTab);
	}

	/**
	 * This must run before onCreateView on first display, because the adapter is built from these
	 * fields there; later calls replace the fields but not an adapter already built.
	 */
	public void configure(ArrayList<HashMap<String, Object>> entries, Sport sport, boolean isSquad,
			boolean hasCards, boolean hasTimePenalties, boolean hasPenaltyGoals,
			boolean isGoalsTab) {
		this.entries = entries;
		this.sport = sport;
		this.isSquad = isSquad;
		this.hasCards = hasCards;
		this.hasTimePenalties = hasTimePenalties;
		this.hasPenaltyGoals = hasPenaltyGoals;
		this.isGoalsTab = isGoalsTab;
	}
}
