/*
 * The start screen: the selected team's standings, results, schedule and squad, loaded from the
 * club's server. It loads the settings first (SettingsLoadTask), then the league data. Pushes open
 * it with the extras <package>.showGroup (a group id) and <package>.showTab (a page index).
 */
package de.renritia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.renritia.AppUtils;
import de.renritia.activity.management.ManagementActivity;
import de.renritia.activity.visit.QRCodeActivity;

import de.renritia.activity.fragments.TeamPagerAdapter;
import de.renritia.core.DataCache;
import de.renritia.core.Settings;
import de.renritia.liveticker.SettingsHost;
import de.renritia.liveticker.SettingsLoadTask;
import de.renritia.model.Group;
import de.tustengern.app.R;

public class MainActivity extends BaseTeamActivity implements SettingsHost {

	/**
	 * Request code for the check-in's QR scan, as in DetailActivity.
	 */
	private final int qrRequestCode = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentLayout = R.layout.activity_main;
		dataKey = String.format(getString(R.string.data_url_league), "tustengern");
		super.onCreate(savedInstanceState);

		selectedTeamIndex = preferences.getInt(getString(R.string.save_selected_navigation_item), 0);
		showIntentExtras(getIntent());
		new SettingsLoadTask(this).execute();
	}

	@Override
	public void onSettingsLoaded() {
		getLeague().loadGroups();
		invalidateOptionsMenu();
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Settings settings = Settings.getInstance();
		menu.findItem(R.id.action_news).setVisible(Settings.hasNewsFeed());
		menu.findItem(R.id.action_favorites).setVisible(getLeague().groups != null && getLeague().groups.length > 1);
		menu.findItem(R.id.action_visit).setVisible(Settings.hasVisitorRegistration());
		menu.findItem(R.id.action_other_teams).setVisible(settings.show_qualification_link_in_adults && isAdultTeam()
				&& getLeague().otherGroups != null && getLeague().otherGroups.length > 0);
		menu.findItem(R.id.action_ticketing).setVisible(Settings.hasTicketing());
		if (Settings.hasTicketing() && !TextUtils.isEmpty(settings.ticketing_text)) {
			menu.findItem(R.id.action_ticketing).setTitle(settings.ticketing_text);
		}
		menu.findItem(R.id.action_sponsors).setVisible(Settings.hasSponsors());
		menu.findItem(R.id.action_management).setVisible(Settings.hasManagement());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onTeamChanged() {
		invalidateOptionsMenu();
	}

	@Override
	public void onTablesReloaded() {
		super.onTablesReloaded();
		// The league data may have brought other teams
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_news:
				startActivity(new Intent(this, NewsActivity.class));
				return true;
			case R.id.action_calendar:
				startActivity(new Intent(this, CalendarActivity.class));
				return true;
			case R.id.action_favorites:
				updateTeamSelection(true);
				return true;
			case R.id.action_visit:
				startActivityForResult(new Intent(this, QRCodeActivity.class), qrRequestCode);
				return true;
			case R.id.action_other_teams:
				startActivity(new Intent(this, OtherTeamsActivity.class));
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_ticketing:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.getInstance().ticketing_url)));
				return true;
			case R.id.action_sponsors:
				AppUtils.countSponsorSectionClick();
				startActivity(new Intent(this, SponsorsActivity.class));
				return true;
			case R.id.action_management:
				startActivity(new Intent(this, ManagementActivity.class));
				return true;
			case R.id.action_about:
				startActivity(new Intent(this, AboutActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == qrRequestCode)
			QRCodeActivity.handleActivityResult(this, resultCode, intent);
	}
}
