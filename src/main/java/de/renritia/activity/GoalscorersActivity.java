/*
 * The goalscorers of a game (extra <package>.game) or a squad's season goalscorers (extra
 * <package>.squad), in a GoalscorersFragment.
 */
package de.renritia.activity;

import android.os.Bundle;

import de.renritia.AppUtils;
import de.renritia.activity.fragments.GoalscorersFragment;
import de.renritia.model.Game;
import de.renritia.model.MatchInfo;
import de.renritia.model.PlayerStat;
import de.renritia.model.Sport;
import de.renritia.model.StatsSummary;
import de.tustengern.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GoalscorersActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.goalscorers_title);
		if (savedInstanceState != null) {
			return;
		}
		Game game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
		MatchInfo squad = (MatchInfo) getIntent().getSerializableExtra(getPackageName() + ".squad");
		StatsSummary summary = game != null ? game.goalscorers : squad != null ? squad.events : null;
		if (summary == null) {
			finish();
			return;
		}
		Sport sport = game != null ? game.group.sport : squad.stats.sport;
		ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
		for (PlayerStat stat : summary.scorers) {
			entries.add(AppUtils.reflectFieldsToMap(stat, PlayerStat.FIELDS));
		}
		GoalscorersFragment fragment = new GoalscorersFragment();
		fragment.configure(entries, sport, game == null, summary.hasCards, summary.hasTimePenalties, summary.hasGoalsPenalty, true);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}
}
