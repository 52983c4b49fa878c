package de.renritia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.model.Sport;
import de.tustengern.app.R;

import java.util.List;
import java.util.Map;

/**
 * The goalscorer table, one header per team. Columns that the statistics do not hold (cards, time
 * penalties, penalty goals) are hidden in the rows and in the headers' captions, which have ids
 * of their own so that the header binds the team's name alone; a squad's season list, which has
 * only the squad's own team, shows no team name.
 */
public class GoalscorersAdapter extends BoundListAdapter {

	private final Sport sport;
	private final boolean isSquad;
	private final boolean hasCards;
	private final boolean hasTimePenalties;
	private final boolean hasPenaltyGoals;
	private final boolean isGoalsTab;

	public GoalscorersAdapter(Context context, List<? extends Map<String, ?>> data, int headerLayout, int rowLayout, String[] from, int[] to,
			String headerKey, Sport sport, boolean isSquad, boolean hasCards, boolean hasTimePenalties, boolean hasPenaltyGoals, boolean isGoalsTab) {
		super(context, data, headerLayout, rowLayout, from, to, headerKey);
		this.sport = sport;
		this.isSquad = isSquad;
		this.hasCards = hasCards;
		this.hasTimePenalties = hasTimePenalties;
		this.hasPenaltyGoals = hasPenaltyGoals;
		this.isGoalsTab = isGoalsTab;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return applyColumns(super.getView(position, convertView, parent));
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return applyColumns(super.getHeaderView(position, convertView, parent));
	}

	private View applyColumns(View view) {
		show(view, isGoalsTab, R.id.goals, R.id.goals_average, R.id.header_goals, R.id.header_goals_average);
		show(view, hasCards, R.id.cards, R.id.cards_average, R.id.header_cards, R.id.header_cards_average);
		// Time penalties exist in handball only
		show(view, hasTimePenalties && sport != Sport.SPORT_SOCCER, R.id.timePenalties, R.id.timePenalties_average,
				R.id.header_timePenalties, R.id.header_timePenalties_average);
		show(view, hasPenaltyGoals, R.id.goalsPenalty, R.id.goalsPenalty_average, R.id.header_goalsPenalty,
				R.id.header_goalsPenalty_average);
		show(view, !isSquad, R.id.teamName);
		return view;
	}

	private static void show(View parent, boolean visible, int... ids) {
		for (int id : ids) {
			View view = parent.findViewById(id);
			if (view != null) {
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
}
