/*
 * The start screen: the selected team's standings, results, schedule and squad, loaded from the
 * club's server. It loads the settings first (SettingsLoadTask), then the league data. Pushes open
 * it with the extras <package>.showGroup (a group id) and <package>.showTab (a page index).
 */
package de.renritia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import de.renritia.activity.fragments.TeamPagerAdapter;
import de.renritia.core.DataCache;
import de.renritia.fcm.NotificationChannels;
import de.renritia.liveticker.SettingsHost;
import de.renritia.liveticker.SettingsLoadTask;
import de.renritia.model.Group;
import de.tustengern.app.R;

public class MainActivity extends BaseTeamActivity implements SettingsHost {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentLayout = R.layout.activity_main;
		dataKey = String.format(getString(R.string.data_url_league), "tustengern");
		super.onCreate(savedInstanceState);

		NotificationChannels.createChannels();
		selectedTeamIndex = preferences.getInt(getString(R.string.save_selected_navigation_item), 0);
		showIntentExtras(getIntent());
		new SettingsLoadTask(this).execute();
	}

	@Override
	public void onSettingsLoaded() {
		getLeague().loadGroups();
		setupTeamNavigation();
		reloadDataFromServer(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		int previousIndex = selectedTeamIndex;
		showIntentExtras(intent);
		if (selectedTeamIndex != previousIndex) {
			setupTeamNavigation();
			reloadLeague(true);
		}
	}

	/**
	 * Selects the group and the page that a notification asks for.
	 */
	private void showIntentExtras(Intent intent) {
		String groupID = intent.getStringExtra(getPackageName() + ".showGroup");
		Group[] groups = getLeague().groups;
		if (groupID != null && groups != null) {
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].groupID.equals(groupID)) {
					setSelectedTeam(i);
				}
			}
		}
		if (intent.hasExtra(getPackageName() + ".showTab")) {
			int tab = intent.getIntExtra(getPackageName() + ".showTab", 0);
			pagerAdapter.setInitialPosition(tab);
			pager.setCurrentItem(tab);
		}
	}

	@Override
	public DataCache getLeague() {
		return DataCache.getInstance();
	}

	@Override
	protected TeamPagerAdapter createPagerAdapter() {
		return new TeamPagerAdapter(getSupportFragmentManager());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
