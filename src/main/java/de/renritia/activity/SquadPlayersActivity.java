package de.renritia.activity;

import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.fragments.PlayerListFragment;
import de.renritia.model.MatchInfo;
import de.tustengern.app.R;

/**
 * Pages through the players of a squad.
 */
public class SquadPlayersActivity extends SquadBaseActivity<MatchInfo> {

	@Override
	protected Class<? extends BaseFragment> getFragmentClass() {
		return PlayerListFragment.class;
	}

	@Override
	protected int getMenuRes() {
		return R.menu.squad_players;
	}
}
