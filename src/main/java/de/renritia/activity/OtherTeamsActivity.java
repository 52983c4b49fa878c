/*
 * The club's other teams: the groups that the league data lists under "q2", shown like the start
 * screen's teams, from their own data cache (SettingsDefaults).
 */
package de.renritia.activity;

import android.os.Bundle;

import de.renritia.activity.fragments.SettingsPagerAdapter;
import de.renritia.activity.fragments.TeamPagerAdapter;
import de.renritia.core.DataCache;
import de.renritia.core.SettingsDefaults;
import de.tustengern.app.R;

public class OtherTeamsActivity extends BaseTeamActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentLayout = R.layout.activity_main;
		dataKey = String.format(getString(R.string.data_url_league), "tustengern");
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getLeague().setGroups(DataCache.getInstance().otherGroups);
		setupTeamNavigation();
		reloadDataFromServer(false);
	}

	@Override
	public DataCache getLeague() {
		return SettingsDefaults.getInstance();
	}

	/**
	 * No favorites entry: the saved favorites are the start screen's teams, which this data cache
	 * does not hold.
	 */
	@Override
	protected String[] getTeamNames() {
		return getAllTeamNames();
	}

	@Override
	protected TeamPagerAdapter createPagerAdapter() {
		return new SettingsPagerAdapter(getSupportFragmentManager());
	}
}
