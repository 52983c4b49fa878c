/*
 * Base screen for a team league view: a tabbed pager whose pages come from createPagerAdapter(),
 * fed by the DataCache that a subclass returns from getLeague(). Loading runs as a chain of steps.
 * reloadDataFromServer starts the server load, onDataLoaded hands over to reloadLeague, which
 * picks the groups and starts collecting, and onCancel either shows a warning or calls
 * reloadViews. onTablesReloaded then refreshes the pager, hides the loading screen and may open
 * the favorites, feedback or calendar follow-ups. The selected team is an index into the team
 * names, where one extra last entry, present only with two or more teams, stands for favorites
 * mode. The DataCache flags running, loadingFailed, cancelled, teamsChanged and testingEnded are
 * shared state that is read and reset along this chain, and the calendar actions ask for calendar
 * permissions before handing commands to a CalendarSyncTask.
 */
package de.renritia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.LoadingScreenListener;
import de.renritia.activity.fragments.TeamPagerAdapter;
import de.renritia.activity.fragments.ScheduleFragment;
import de.renritia.core.AppState;
import de.renritia.core.DataCache;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.fcm.FCMController;
import de.renritia.liveticker.CalendarCallback;
import de.renritia.liveticker.CalendarPicker;
import de.renritia.liveticker.CalendarSyncTask;
import de.renritia.liveticker.JsonHost;
import de.renritia.liveticker.TablesView;
import de.renritia.liveticker.TickerCallback;
import de.renritia.model.Group;
import de.renritia.model.Sport;
import de.renritia.model.SponsorRotation;
import de.renritia.model.TeamBackground;
import de.renritia.widget.PagerSlidingTabStrip;
import de.renritia.widget.adapter.ActionBarSpinnerAdapter;
import de.renritia.widget.adapter.BoundListAdapter;
import de.renritia.widget.adapter.SpinnerDropdownAdapter;
import de.renritia.widget.adapter.StandingsAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BaseTeamActivity extends ToolbarActivity implements AdapterView.OnItemSelectedListener, CalendarCallback, TickerCallback, TablesView, JsonHost
{
	/**
	 * Request code for the "add all" calendar action; onRequestPermissionsResult uses it to run
	 * OnAddAllToCalendarClick again once the permission is granted.
	 */
	private static final int REQUEST_ADD_CALENDAR = 1;

	/**
	 * Request code for the remove-calendar action; a granted result runs
	 * OnRemoveAllFromCalendarClick again, and any other code in that callback throws.
	 */
	private static final int REQUEST_DELETE_CALENDAR = 2;

	/**
	 * Layout passed to setContentView in onCreate, so a subclass has to assign it before calling
	 * super.onCreate.
	 */
	protected int contentLayout;

	/**
	 * Key handed to startLoadTask on every server reload.
	 */
	protected String dataKey;

	/**
	 * Activity-private preferences; setSelectedTeam writes the selected team index here.
	 */
	protected SharedPreferences preferences;

	protected ViewPager pager;

	protected PagerSlidingTabStrip tabStrip;

	protected TeamPagerAdapter pagerAdapter;

	protected ActionBar actionBar;

	/**
	 * Index into getTeamNames(). A value equal to the number of groups selects the appended
	 * favorites entry, and any value at or above that count makes getSelectedTeam return null.
	 */
	public int selectedTeamIndex;

	/**
	 * Saved and restored with the instance state; both calendar actions also set the schedule
	 * value to the number of schedule items.
	 */
	public int standingsScrollPosition, resultsScrollPosition, scheduleScrollPosition;

	/**
	 * Built or reused by setAdapters against the league's standings, results and schedule item
	 * lists.
	 */
	public BoundListAdapter standingsAdapter, resultsAdapter, scheduleAdapter;

	private DisplayMetrics displayMetrics;

	/**
	 * Display width and height in pixels; setupTeamNavigation uses the height to place the
	 * selected sidebar entry.
	 */
	private Point screenSize;

	/**
	 * Pager position last seen by the page-change listener. It only moves when the old or the new
	 * page is a ScheduleFragment, and it survives recreation through the saved instance state.
	 */
	private int currentFragmentIndex;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( contentLayout );
		preferences = getPreferences( Context.MODE_PRIVATE );
		pagerAdapter = createPagerAdapter();
		pager = (ViewPager)findViewById( R.id.pager );
		// Stop the timer of the schedule page when leaving it, start it when entering it
		pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
			{
			}
			@Override
			public void onPageSelected( int position )
			{
				// The page at the previous index is checked first. If it is a ScheduleFragment,
				// its timer stops and the method returns, so the new page is not checked in that
				// call.
				Fragment previousFragment = pagerAdapter.getItem(currentFragmentIndex);
				if(previousFragment instanceof ScheduleFragment){
					((ScheduleFragment) previousFragment).stopTimer();
					currentFragmentIndex = position;
					return;
				}
				// Otherwise the timer starts only when the new page is a ScheduleFragment; moving
				// between two other pages leaves currentFragmentIndex unchanged.
				Fragment fragment = pagerAdapter.getItem(position);
				if(fragment instanceof ScheduleFragment){
					((ScheduleFragment) fragment).startTimer();
					currentFragmentIndex = position;
				}
			}
			@Override
			public void onPageScrollStateChanged( int state )
			{
			}
		} );
		// Keeps up to three pages on each side of the current one alive instead of recreating them
		// on every swipe.
		pager.setOffscreenPageLimit( 3 );
		pager.setAdapter( pagerAdapter );
		tabStrip = (PagerSlidingTabStrip)findViewById( R.id.tabs );
		tabStrip.setViewPager( pager );
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		// Width and height of the default display, used only for the sidebar offset in
		// setupTeamNavigation.
		screenSize = new Point( getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight() );
		actionBar = getSupportActionBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the pager and tab strip without forcing the fragments to refresh, for example
		// after returning from another activity.
		updateViewPager( false );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels the league's running task with false when the activity is destroyed; the cancel
		// button in OnClickCancelRefresh passes true instead.
		getLeague().cancelTask( false );
	}

	@Override
	public abstract DataCache getLeague();

	protected abstract TeamPagerAdapter createPagerAdapter();

	/**
	 * Starts a new server load unless the league is already loading. During a load it only
	 * rebuilds the adapters and tables from cached data through reloadViews(false, false).
	 */
	protected void refresh( boolean countStatistics )
	{
		if( !getLeague().loading )
			reloadDataFromServer( countStatistics );
		else
			reloadViews( false, false );
	}

	/**
	 * Builds the team chooser from getTeamNames(), which already holds the favorites entry when
	 * there are two or more teams; without names it does nothing. Layouts that contain a sidebar
	 * list get a list, and all others get a spinner in the action bar.
	 */
	protected void setupTeamNavigation()
	{
		String[] navItems = getTeamNames();
		if( navItems == null )
			return;
		if( hasTeamSidebar() ) {
			actionBar.setDisplayShowTitleEnabled( true );
			ListView sidebar = (ListView)findViewById( R.id.sidebar_teams_list );
			final SpinnerDropdownAdapter adapter = new SpinnerDropdownAdapter( this, R.layout.actionbar_spinner_dropdown_item, navItems );
			// Marks the current entry in the adapter before the list is shown.
			adapter.selectedPosition = selectedTeamIndex;
			sidebar.setAdapter( adapter );
			// Scrolls so the selected entry sits 1/2.2 of the screen height below the top; on a
			// 1920 pixel tall display that is (int)(1920 / 2.2) = 872 pixels.
			sidebar.setSelectionFromTop( selectedTeamIndex, (int)( screenSize.y / 2.2d ) );
			sidebar.setOnItemClickListener( new ListView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> adapterView, View view, int i, long l )
				{
					adapter.selectedPosition = i;
					adapter.notifyDataSetChanged();
					( (ListView)adapterView ).setSelectionFromTop( i, (int)( screenSize.y / 2.2d ) );
					// A ListView reports clicks, not selections, so the click is forwarded to
					// onItemSelected to reuse its team switching and its same-index check.
					onItemSelected( adapterView, view, i, l );
				}
			} );
		}
		else {
			actionBar.setDisplayShowTitleEnabled( false );
			actionBar.setCustomView( R.layout.actionbar_spinner );
			actionBar.setDisplayShowCustomEnabled( true );
			View.inflate( this, R.layout.actionbar_spinner, null );
			Spinner spinner = (Spinner)findViewById( R.id.spinner );
			ActionBarSpinnerAdapter adapter = new ActionBarSpinnerAdapter( this, R.layout.actionbar_spinner_item, navItems );
			adapter.setDropDownViewResource( R.layout.actionbar_spinner_dropdown_item );
			// With a single entry there is nothing to choose, so the spinner does not react to
			// taps.
			if( navItems.length < 2 )
				spinner.setClickable(  false );
			else
				spinner.setClickable(  true );
			spinner.setAdapter( adapter );
			spinner.setSelection( selectedTeamIndex );
			// Registered after setSelection, so a callback for the preselected entry matches
			// selectedTeamIndex in onItemSelected and starts no reload.
			spinner.setOnItemSelectedListener( this );
		}
	}

	/**
	 * Used when the server reports changed teams. The old index may no longer point at the same
	 * team, so the selection goes back to the first team and the navigation is rebuilt.
	 */
	protected void resetTeamSelection()
	{
		getLeague().teamsChanged = false;
		setSelectedTeam( 0 );
		setupTeamNavigation();
	}

	@Override
	public void onRestoreInstanceState( Bundle instanceState )
	{
		super.onRestoreInstanceState( instanceState );
		// Each value is read only when its key is present, so a missing key leaves the current
		// value in place.
		if( instanceState.containsKey( getString( R.string.save_selected_navigation_tab ) ) )
			pager.setCurrentItem( instanceState.getInt( getString( R.string.save_selected_navigation_tab ) ) );
		if( instanceState.containsKey( getString( R.string.save_current_scroll_position_standings ) ) )
			standingsScrollPosition = instanceState.getInt( getString( R.string.save_current_scroll_position_standings ) );
		if( instanceState.containsKey( getString( R.string.save_current_scroll_position_results ) ) )
			resultsScrollPosition = instanceState.getInt( getString( R.string.save_current_scroll_position_results ) );
		if( instanceState.containsKey( getString( R.string.save_current_scroll_position_schedule ) ) )
			scheduleScrollPosition = instanceState.getInt( getString( R.string.save_current_scroll_position_schedule ) );
		if( instanceState.containsKey( getString( R.string.save_current_fragment_index))){
			currentFragmentIndex = instanceState.getInt( getString( R.string.save_current_fragment_index ) );
		}
		AppLog.debug( this, "onRestoreInstanceState", "Instance state restored" );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saves the pager page and, for each of the three lists whose view currently exists, its
		// first visible row; a list whose fragment view has not been created is skipped.
		outState.putInt( getString( R.string.save_selected_navigation_tab ), pager.getCurrentItem() );
		StickyListHeadersListView standings = (StickyListHeadersListView)findViewById( R.id.standings_list );
		if( standings != null )
			outState.putInt( getString( R.string.save_current_scroll_position_standings ), standings.getFirstVisiblePosition() );
		StickyListHeadersListView results = (StickyListHeadersListView)findViewById( R.id.results_list );
		if( results != null )
			outState.putInt( getString( R.string.save_current_scroll_position_results ), results.getFirstVisiblePosition() );
		StickyListHeadersListView schedule = (StickyListHeadersListView)findViewById( R.id.schedule_list );
		if( schedule != null )
			outState.putInt( getString( R.string.save_current_scroll_position_schedule ), schedule.getFirstVisiblePosition() );
		outState.putInt( getString(R.string.save_current_fragment_index), currentFragmentIndex);
		AppLog.debug( this, "onSaveInstanceState", "Instance state saved");
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() ) {
			case R.id.action_refresh:
				// The refresh action reloads without sending usage statistics.
				reloadDataFromServer( false );
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
	{
		AppLog.debug( this, "onItemSelected", "Item " + position + " selected" );
		// Reselecting the current team is ignored, so no reload starts for an unchanged choice.
		if( position == selectedTeamIndex )
			return;
		setSelectedTeam( position );
		// A real team change always reloads with dataHasChanged true, collecting the new group
		// from the cache.
		reloadLeague( true );
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent )
	{
	}

	/**
	 * Hook called by setSelectedTeam after every index change; it is empty here so that subclasses
	 * can react.
	 */
	protected void onTeamChanged()
	{
	}

	@Override
	protected void onResumeFromBackground()
	{
		// Coming back from the background always fetches fresh data, without statistics.
		reloadDataFromServer( false );
	}

	public void OnClickConnectionWarning( View source )
	{
		// Retry handler for the connection warning that onDataLoaded shows when a load fails.
		reloadDataFromServer( false );
	}

	public void OnClickCancelRefresh( View source )
	{
		AppLog.debug( this, "OnClickCancelRefresh", "Refresh cancelled" );
		getLeague().cancelTask( true );
		Toast.makeText( this, R.string.dialog_reload_cancelled, Toast.LENGTH_SHORT ).show();
		// The cancelled load is then handled like a finished one, so onDataLoaded uses the
		// league's loadingFailed flag to choose between the connection warning and a rebuild from
		// cached data.
		onDataLoaded();
	}

	public void OnClickPlayers( View source )
	{
		startSquadActivity( SquadPlayersActivity.class );
	}

	public void OnClickStaff( View source )
	{
		startSquadActivity( SquadStaffActivity.class );
	}

	public void OnClickGoalscorers( View source )
	{
		startSquadActivity( GoalscorersActivity.class );
	}

	public void startSquadActivity( Class<? extends ToolbarActivity> activity )
	{
		// Does nothing until a selection with squad data exists; the squad is passed as an extra
		// whose name is the package name with ".squad" appended.
		if( getLeague().selection == null || getLeague().selection.firstLeague() == null )
			return;
		Intent intent = new Intent( this, activity );
		intent.putExtra( getPackageName() + ".squad", getLeague().selection.firstLeague() );
		startActivity( intent );
	}

	public void OnClickReloadSquadImage( View source )
	{
		// Forces the pager fragments to refresh, not just the tab strip.
		updateViewPager( true );
	}

	protected void reloadDataFromServer( boolean countStatistics )
	{
		AppLog.debug( this, "reloadDataFromServer", "Reloading data from server... countStatistics: " + countStatistics );
		// Hides the pager and every warning so only the loading screen is visible during the load.
		findViewById( R.id.pager ).setVisibility( View.GONE );
		findViewById( R.id.connection_warning ).setVisibility( View.GONE );
		findViewById( R.id.data_warning ).setVisibility( View.GONE );
		findViewById(R.id.info_endedtesting).setVisibility( View.GONE );
		// Clears the list of leagues whose calendar entries were updated, so onTablesReloaded may
		// update each league's calendar again after this load.
		Prefs.removeKey( getString( R.string.save_calendar_updated_leagues ) );
		String parameters = "";
		// The counters are read and then removed from the preferences, so each count is reported
		// once and starts again from zero.
		if( countStatistics ) {
			int loadingSponsorShowingCount = Prefs.getInt( getString( R.string.save_loading_sponsor_showing_count ), 0 );
			float loadingSponsorShowingTime = Prefs.getFloat( getString( R.string.save_loading_sponsor_showing_time ), 0f );
			int loadingSponsorClickCount = Prefs.getInt( getString( R.string.save_sponsor_click_count ), 0 );
			int loadingSponsorSectionClickCount = Prefs.getInt( getString( R.string.save_sponsor_section_click_count ), 0 );
			Prefs.removeKey( getString( R.string.save_loading_sponsor_showing_count ) );
			Prefs.removeKey( getString( R.string.save_loading_sponsor_showing_time ) );
			Prefs.removeKey( getString( R.string.save_sponsor_click_count ) );
			Prefs.removeKey( getString( R.string.save_sponsor_section_click_count ) );
			// Query string appended to the load request, with every free-text value encoded. The
			// sponsor time uses Locale.ENGLISH with two decimals, so 3.14159 becomes "3.14" with a
			// dot even on devices that use a comma as decimal separator.
			parameters =
					"?client=" + AppUtils.urlEncode( AppState.uuid ) +
					"&platform=" + AppUtils.urlEncode( "Android " + Build.VERSION.RELEASE ) +
					"&device=" + AppUtils.urlEncode( getDeviceName() ) +
					"&version=" + AppUtils.getVersionCode() +
					"&sponsorCount=" + loadingSponsorShowingCount +
					"&sponsorTime=" + AppUtils.urlEncode( String.format( Locale.ENGLISH, "%.2f", loadingSponsorShowingTime ) ) +
					"&sponsorClickCount=" + loadingSponsorClickCount +
					"&sponsorSectionClickCount=" + loadingSponsorSectionClickCount;
			AppLog.debug( this, "reloadDataFromServer", "Parameters string: " + parameters );
		}
		AppUtils.showSponsorLoadingWithSport( this, getLoadingSponsors(), true, getSport() );
		// Without statistics the parameters stay an empty string.
		getLeague().startLoadTask( this, dataKey, parameters );
	}

	@Override
	public void onDataLoaded()
	{
		// Changed teams are handled first, so the reset index is already in place when
		// reloadLeague picks the groups.
		if( getLeague().teamsChanged ) {
			AppLog.debug( this, "onDataRetrievedFromServer", "Teams have changed, resetting spinner and current team" );
			resetTeamSelection();
		}
		// The load has ended either way, so the running flag is cleared before branching.
		getLeague().running = false;
		if( getLeague().loadingFailed ) {
			AppLog.debug( this, "onDataRetrievedFromServer", "No data retrieved" );
			AppUtils.hideLoadingScreen( this, null );
			findViewById( R.id.connection_warning ).setVisibility( View.VISIBLE );
		}
		else {
			reloadLeague( true );
		}
	}

	/**
	 * Picks the groups to show. In favorites mode these are the IDs saved as one string joined by
	 * "~~~", with null passed when nothing is saved: "a~~~b" gives the IDs a and b. Otherwise it
	 * is just the selected team, and without one it returns before any view changes.
	 */
	protected void reloadLeague( boolean dataHasChanged )
	{
		Group[] groups;
		if( isFavoritesMode() ) {
			String favoritesString = Prefs.getString( getString( R.string.pref_key_list_favorites ), "");
			AppLog.debug( this, "reloadLeague", "Favorites is activated: " + favoritesString);
			String[] favoriteIDs = favoritesString.equals("" ) ? null : favoritesString.split( "~~~" );
			groups = getLeague().getGroups(favoriteIDs);
		}
		else {
			Group group = getSelectedTeam();
			if( group == null )
				return;
			AppLog.debug( this, "reloadLeague", "No favorites, loading single group: " + group);
			groups = new Group[]{group};
		}
		// Clears the failure flag from any earlier run before the new collect starts.
		getLeague().loadingFailed = false;
		AppLog.debug( this, "reloadLeague", "Reloading data... dataHasChanged: " + dataHasChanged );
		findViewById( R.id.pager ).setVisibility( View.GONE );
		findViewById( R.id.data_warning ).setVisibility( View.GONE );
		findViewById(R.id.info_endedtesting).setVisibility( View.GONE );
		AppUtils.showSponsorLoadingWithSport( this, getLoadingSponsors(), false, getSport() );
		// With unchanged data no collect runs, and onCancel goes straight on to the view reload.
		if( dataHasChanged )
			getLeague().startCollectTask( this, groups );
		else
			onCancel();
	}

	@Override
	public void onCancel()
	{
		getLeague().running = false;
		// A failed load shows the ended-testing notice when the league has testingEnded set, and
		// the generic data warning otherwise.
		if( getLeague().loadingFailed ) {
			AppLog.debug( this, "onLeagueLoaded", "Data not loaded" );
			AppUtils.hideLoadingScreen( this, null );
			if (getLeague().testingEnded){
				findViewById(R.id.info_endedtesting).setVisibility( View.VISIBLE );

			}else{
				findViewById(R.id.data_warning).setVisibility( View.VISIBLE );
			}
		}
		else {
			// When the current page index is not below pagerAdapter.getCount(), the pager returns to the
			// first page before the views are rebuilt.
			if( pager.getCurrentItem() >= pagerAdapter.getCount() )
				pager.setCurrentItem( 0 );
			reloadViews( true, false );
		}
	}

	/**
	 * With onStore the pager and warnings are hidden and the loading screen is shown first. With
	 * dataHasChanged the league's update task starts; otherwise the adapters are rebuilt and
	 * onTablesReloaded is called directly.
	 */
	protected void reloadViews( boolean dataHasChanged, boolean onStore )
	{
		AppLog.debug( this, "reloadViews", "Reloading views... dataHasChanged: " + dataHasChanged );
		if( onStore ) {
			findViewById( R.id.pager ).setVisibility( View.GONE );
			findViewById( R.id.data_warning ).setVisibility( View.GONE );
			findViewById(R.id.info_endedtesting).setVisibility( View.GONE );
			AppUtils.showSponsorLoadingWithSport( this, getLoadingSponsors(), false, getSport() );
		}
		if( dataHasChanged )
			getLeague().startUpdateTask( this );
		else {
			setAdapters();
			onTablesReloaded();
		}
	}

	@Override
	public void onTablesReloaded()
	{
		AppLog.debug( this, "onViewsReloaded", "Views reloaded, preparing for rendering..." );
		// Marks the end of the loading chain, whichever path led here.
		getLeague().running = false;
		updateViewPager( true );
		pager.destroyDrawingCache();
		// Shows the selected team's watermark, or clears it in favorites mode.
		loadTeamBackground();
		// The pager and warnings are switched only once the loading screen is hidden, so the pager
		// appears after it.
		AppUtils.hideLoadingScreen( BaseTeamActivity.this, new LoadingScreenListener() {
			public void onLoadingScreenHidden()
			{
				findViewById( R.id.connection_warning ).setVisibility( View.GONE );
				findViewById(R.id.data_warning).setVisibility( View.GONE );
				findViewById(R.id.info_endedtesting).setVisibility( View.GONE );
				findViewById( R.id.pager ).setVisibility( View.VISIBLE );
				AppLog.debug( this, "onViewsReloaded", "Finished rendering views" );
				// The feedback dialog is considered only when the favorites dialog was not shown,
				// so at most one of them opens per load.
				if( !showFavoriteDialog() )
					showFeedbackDialog();
				Group group = getSelectedTeam();
				if( group == null )
					return;
				// Calendar sync runs only for a single team and only when calendar entries were
				// saved. The group ID is added to the list cleared in reloadDataFromServer, and
				// the update runs when addToStringList returns true.
				if( !isFavoritesMode() && Prefs.getJson( getString( R.string.save_calendar_entries ) ).length() > 0 ) {
					if( Prefs.addToStringList( getString( R.string.save_calendar_updated_leagues ), group.groupID, new ArrayList<>() ) )
						updateCalendarEntries();
				}
			}
		} );
	}

	@Override
	public void setAdapters()
	{
		// A cancelled load switches all headers to their "_old" variants.
		boolean onStore = getLeague().cancelled;
		// Landscape orientation or the classic standings preference selects the legacy standings
		// header and row layouts.
		boolean isLandscapeLegacy = AppUtils.isLandscape() || Prefs.getString( getString( R.string.pref_key_standings_layout ), getString( R.string.pref_default_standings_layout ) ).equals( getString( R.string.pref_entryValue_standings_layout_classic ) );
		int standingsHeaderResource = onStore ? R.layout.fragment_standings_header_old : isLandscapeLegacy ? R.layout.fragment_standings_header_legacy : R.layout.fragment_standings_header;
		int standingsRowResource = isLandscapeLegacy ? R.layout.fragment_standings_row_legacy : R.layout.fragment_standings_row;
		int resultsHeaderResource = onStore ? R.layout.fragment_results_header_old : R.layout.fragment_results_header;
		int scheduleHeaderResource = onStore ? R.layout.fragment_schedule_header_old : R.layout.fragment_schedule_header;
		String scheduleDateKey;
		String standingsGameKey;
		String standingsHomeKey;
		String standingsGuestKey;
		String standingsLeagueKey;
		// Favorites mode shows each team's favorite name and groups results and schedule by date,
		// while a single team groups them by league name.
		if( isFavoritesMode() ){
			standingsGameKey = "team.favoriteName";
			scheduleHeaderResource = onStore ? R.layout.fragment_schedule_header_favorites_old : R.layout.fragment_schedule_header_favorites;
			resultsHeaderResource = onStore ? R.layout.fragment_results_header_favorites_old : R.layout.fragment_results_header_favorites;
			standingsHomeKey = "homeTeam.favoriteName";
			standingsGuestKey = "guestTeam.favoriteName";
			scheduleDateKey = "date";
			standingsLeagueKey = "leagueName";
		}else{
			standingsGameKey = "team.name";
			standingsHomeKey = "homeTeam.name";
			standingsGuestKey = "guestTeam.name";
			scheduleDateKey = "leagueName";
			standingsLeagueKey = "leagueName";
		}
		// Keys and view IDs pair by position, so both arrays must keep the same length and order;
		// for example, the second key fills R.id.teamName.
		String[] standingsFromKeys = new String[]{ "place", standingsGameKey, "games", "wins", "draws", "loses", "goals", "goalDifference", "scores", "leagueName" };
		int[] standingsToIds = new int[]{ R.id.place, R.id.teamName, R.id.games, R.id.wins, R.id.draws, R.id.loses, R.id.goals, R.id.goalDifference, R.id.scores, R.id.league };
		// The row layout is only given to the constructor here, so a switch between legacy and
		// normal rows needs a new adapter; otherwise only keys, IDs and header layout are updated.
		if( standingsAdapter == null || standingsAdapter.getRowLayout() != standingsRowResource )
			standingsAdapter = new StandingsAdapter( this, getLeague().standingsItems, standingsHeaderResource, standingsRowResource, standingsFromKeys, standingsToIds, standingsLeagueKey, false, false );
		else {
			standingsAdapter.setFromKeys( standingsFromKeys );
			standingsAdapter.setToIds( standingsToIds );
			standingsAdapter.setHeaderLayout( standingsHeaderResource );
		}
		String[] resultsFromKeys = new String[]{ "date", "time", standingsHomeKey, standingsGuestKey, "score", standingsLeagueKey };
		int[] resultsToIds = new int[]{ R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.league };
		// The results and schedule adapters keep their row layouts and are only reconfigured once
		// they exist.
		if( resultsAdapter == null )
			resultsAdapter = new StandingsAdapter( this, getLeague().resultsItems, resultsHeaderResource, R.layout.fragment_results_row, resultsFromKeys, resultsToIds, scheduleDateKey, false, false);
		else {
			resultsAdapter.setFromKeys( resultsFromKeys );
			resultsAdapter.setToIds( resultsToIds );
			resultsAdapter.setHeaderLayout( resultsHeaderResource );
			resultsAdapter.setHeaderKey( scheduleDateKey );
		}
		String[] scheduleFromKeys = new String[]{ "date", "time", standingsHomeKey, standingsGuestKey, "score", "referee", "address", standingsLeagueKey };
		int[] scheduleToIds = new int[]{ R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.referee, R.id.address, R.id.league };
		if( scheduleAdapter == null )
			scheduleAdapter = new StandingsAdapter( this, getLeague().scheduleItems, scheduleHeaderResource, R.layout.fragment_schedule_row, scheduleFromKeys, scheduleToIds, scheduleDateKey, false, true );
		else {
			scheduleAdapter.setFromKeys( scheduleFromKeys );
			scheduleAdapter.setToIds( scheduleToIds );
			scheduleAdapter.setHeaderLayout( scheduleHeaderResource );
			scheduleAdapter.setHeaderKey( scheduleDateKey );
		}
	}

	/**
	 * Returns true only when it shows the dialog. It is skipped during an active session, after it
	 * was once answered, when the DataCache instance has fewer than two groups, or when the saved
	 * favorites already hold two or more IDs joined by "~~~".
	 */
	private boolean showFavoriteDialog()
	{
		if( AppState.sessionActive )
			return false;
		if( Prefs.contains(getString(R.string.save_favorite_team_shown) )|| DataCache.getInstance().groups == null || DataCache.getInstance().groups.length <= 1 )
			return false;
			String favoritesValue = Prefs.getString(getString( R.string.pref_key_list_favorites ), "");
			if( favoritesValue.contains( "~~~" ) )
				return false;
		String[] teamNames = Group.teamNamesWithSport( Settings.getInstance().groups, false );
		final String[] groupIDs = Group.groupIds( Settings.getInstance().groups );
		final AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( getString( R.string.dialog_favorite_title ) );
		List<String> groupNames = Arrays.asList( teamNames );
		// Create the list adapter and attach the short checkbox list item layout
		final ArrayAdapter listAdapter = new ArrayAdapter<>( this, R.layout.dialog_favorite_team_row, groupNames );
		final View dialogView = getLayoutInflater().inflate( R.layout.dialog_favorite_team, null );
		final ListView listView = (ListView)dialogView.findViewById( R.id.dialog_favorite_team_list );
		listView.setAdapter( listAdapter );
		listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
		// The first team is checked in advance.
		listView.setItemChecked( 0, true );
		builder.setView(dialogView);
		// Either button marks the dialog as shown, so it is not offered again after an answer.
		builder.setPositiveButton( R.string.dialog_favorite_confirm, (dialog, which ) -> saveFavorites( listView, groupIDs, dialog, which ) );
		builder.setNegativeButton( R.string.dialog_favorite_later, (dialog, which) -> dismissFavoriteDialog(dialog, which));
		// Create a dialog and show it
		builder.create().show();
		return true;
	}

	/**
	 * Stores the checked positions as group IDs joined by "~~~". SparseBooleanArray keeps its keys
	 * sorted, so the IDs follow ascending list position: checking positions 0 and 2 gives
	 * "id0~~~id2" and newIndex 0. Entries stored with a false value are skipped.
	 */
	private void saveFavorites( ListView listView, String[] groupIDs, DialogInterface dialog, int which )
	{
		// Save that the user has seen the dialog
		Prefs.putBoolean(getString(R.string.save_favorite_team_shown), true );
		List<String> groupIDList = new ArrayList<>();
		int newIndex = 0;
		// Check each checked list item
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		for( int checkIndex = 0; checkIndex < checkedItems.size(); ++checkIndex ) {
			// If item is checked, add that group
			if( !checkedItems.valueAt( checkIndex ) )
				continue;
			// newIndex keeps the first checked position, which is used when exactly one team is
			// chosen.
			if( groupIDList.isEmpty() )
				newIndex = checkedItems.keyAt( checkIndex );
			groupIDList.add( groupIDs[ checkedItems.keyAt( checkIndex ) ] );
		}
		// Save the favorite list back to preferences
		String favoritesValue = TextUtils.join( "~~~", groupIDList );
		Prefs.putString(getString( R.string.pref_key_list_favorites ), favoritesValue);
		// Register device to FCM
		FCMController.registerDevice();
		// No check leaves the selection as it is, one check selects that team and reloads it, and
		// two or more switch to the favorites entry.
		switch( groupIDList.size() ) {
			case 0:
				break;
			case 1:
				// Set the selected team if only one group has been selected
				setSelectedTeam(newIndex);
				setupTeamNavigation();
				reloadLeague( true );
				break;
			default:
				// Activate favorites mode
				updateTeamSelection( true );
		}
	}

	private void dismissFavoriteDialog( DialogInterface dialogInterface, int i )
	{
		Prefs.putBoolean(getString(R.string.save_favorite_team_shown), true );
	}

	/**
	 * The favorites entry is the last name, so the index becomes length - 1. With three groups the
	 * names hold four entries, and the index 3 equals the group count, which turns favorites mode
	 * on. With a single group the index is 0, and without names it falls back to 0.
	 */
	protected void updateTeamSelection( boolean loadData )
	{
		// Set selected team id to last (Favorites) entry
		String[] teamNames = getTeamNames();
		if( teamNames == null )
			setSelectedTeam( 0 );
		else
			setSelectedTeam( teamNames.length - 1 );
		if( loadData ) {
			// Update the nav bar spinner and reload the league data
			setupTeamNavigation();
			reloadLeague( true );
		}
	}

	// The favorites entry follows after the last group
	public boolean isFavoritesMode()
	{
		// With three groups, an index of 3 gives true; while no groups are loaded the result is
		// always false.
		return getLeague().groups != null && ( selectedTeamIndex >= getLeague().groups.length );
	}

	public boolean hasTeamSidebar()
	{
		// Whether the current layout contains the sidebar list decides between sidebar and action
		// bar spinner.
		return findViewById( R.id.sidebar_teams_list ) != null;
	}

	private void showFeedbackDialog() {

		// Considered only when the stored sponsor count is a multiple of ten: 0, 10 or 20 pass and
		// 23 does not. After a reload with statistics the count was removed, so it reads 0.
		if (Prefs.getInt(getString(R.string.save_loading_sponsor_showing_count), 0) % 10 != 0) {
			return;
		}
		// Once the user has answered yes or no, the dialog is not shown again; "later" stores
		// nothing.
		if (Prefs.getBoolean(getString(R.string.save_feedback_popup_shown), false)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_feedback_message).setTitle(R.string.dialog_feedback_title);
		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Prefs.putBoolean(getString(R.string.save_feedback_popup_shown), true);
				String url1 = String.format(getString(R.string.weblink_playstore1), getPackageName());
				String url2 = String.format(getString(R.string.weblink_playstore2), getPackageName());
				// The first link is opened when some activity can handle it; on
				// ActivityNotFoundException the second link is used instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url1)));
				} catch (ActivityNotFoundException error) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2)));
				}
			}
		});
		builder.setNeutralButton(R.string.dialog_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Prefs.putBoolean(getString(R.string.save_feedback_popup_shown), true );
			}
		});
		// A BadTokenException from showing the dialog is ignored, so the caller continues without
		// the dialog.
		try { AppUtils.showDialogIfActive( this, builder.create() ); } catch (WindowManager.BadTokenException e) { }
	}

	/**
	 * Clears the watermark in favorites mode or without a selected team, and otherwise uses the
	 * team's background.
	 */
	private void loadTeamBackground()
	{
		if( isFavoritesMode() )
			setWatermark( (TeamBackground)null );
		else {
			Group team = getSelectedTeam();
			if( team == null )
				setWatermark( (TeamBackground)null );
			else
				setWatermark( team.teamBackground );
		}
	}

	private void setWatermark( TeamBackground background )
	{
		StorageUtils.showImage( this, R.id.watermark, background );
	}

	/**
	 * Returns null without groups or when the index points past them, which includes the favorites
	 * entry.
	 */
	public Group getSelectedTeam()
	{
		if( getLeague().groups == null || getLeague().groups.length == 0  || getLeague().groups.length <= selectedTeamIndex )
			return null;
		int index = selectedTeamIndex;
		return getLeague().groups[ index ];
	}

	/**
	 * Appends the localized favorites entry only with two or more teams: ["A", "B"] becomes ["A",
	 * "B", favorites], while a single team gets no extra entry.
	 */
	protected String[] getTeamNames()
	{
		if( getAllTeamNames() == null )
			return null;
		if( getAllTeamNames().length < 2 )
			return getAllTeamNames();
		else
			return AppUtils.appendToArray( getAllTeamNames(), getString( R.string.list_favorites ) );
	}

	/**
	 * Favorites mode counts as adult, and without a selected team the result is false.
	 */
	protected boolean isAdultTeam()
	{
		if( isFavoritesMode() )
			return true;
		Group selectedTeam = getSelectedTeam();
		if( selectedTeam == null )
			return false;
		if( selectedTeam.isAdult )
			return true;
		return false;
	}

	/**
	 * Favorites mode and a missing team both yield no loading sponsors.
	 */
	protected SponsorRotation getLoadingSponsors()
	{
		if( isFavoritesMode() )
			return null;
		Group selectedTeam = getSelectedTeam();
		if( selectedTeam == null )
			return null;
		AppLog.debug( this, "getLoadingSponsors", "Loading sponsors for team " + selectedTeamIndex + ": " + selectedTeam.teamLoadingSponsors );
		return selectedTeam.teamLoadingSponsors;
	}

	/**
	 * Falls back to Sport.SPORT_NONE for favorites mode or when no team is selected.
	 */
	protected Sport getSport()
	{
		if( isFavoritesMode() )
			return Sport.SPORT_NONE;
		Group selectedTeam = getSelectedTeam();
		if( selectedTeam == null )
			return Sport.SPORT_NONE;
		return selectedTeam.sport;
	}

	protected String[] getAllTeamNames()
	{
		return Group.teamNamesWithSport( getLeague().groups, true );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		// Stops when handlePermissionResult returns false; otherwise the original action runs
		// again and checks its permissions anew.
		if( !AppUtils.handlePermissionResult( this, requestCode, permissions, grantResults ) )
			return;
		switch( requestCode ) {
			case REQUEST_ADD_CALENDAR:
				OnAddAllToCalendarClick( null );
				break;
			case REQUEST_DELETE_CALENDAR:
				OnRemoveAllFromCalendarClick( null );
				break;
			default:
				// Only the two calendar codes are expected, so any other request code reaching
				// this point throws.
				throw new IllegalArgumentException( "Unsupported request code " + requestCode );
		}
	}

	public void OnAddAllToCalendarClick( View view )
	{
		// Does nothing below API level 14.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			return;
		// Each permission is requested separately; when a request starts, the method returns and
		// runs again from onRequestPermissionsResult.
		if( !AppUtils.requestPermissionIfNeeded( this, Manifest.permission.WRITE_CALENDAR, REQUEST_ADD_CALENDAR ) )
			return;
		if( !AppUtils.requestPermissionIfNeeded( this, Manifest.permission.READ_CALENDAR, REQUEST_ADD_CALENDAR ) )
			return;
		scheduleScrollPosition = getLeague().scheduleItems.size();
		// With skipCalendarPrompt the question is skipped and entries are created with fromStore
		// true, the same as answering no.
		if( getLeague().skipCalendarPrompt )
			createCalendarEntries( true );
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( getString( R.string.dialog_create_all_calendar_entries) )
					.setMessage( getString( R.string.dialog_create_all_calendar_entries_text ) )
					.setPositiveButton( R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							createCalendarEntries( false );
						}
					} )
					.setNeutralButton( R.string.dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							createCalendarEntries( true );
						}
					} );
			builder.create().show();
		}
	}

	/**
	 * Lets the user pick a calendar, then starts a "create" sync with the group ID, the calendar
	 * ID as text and "1" or "0" for fromStore. It reads groups[selectedTeamIndex] directly, so the
	 * index must point at a real group and not at the favorites entry.
	 */
	public void createCalendarEntries( final boolean fromStore )
	{
		AppUtils.showCalendarPicker( this, new CalendarPicker() {
			@Override
			public void onCalendarSelected( final int calendarId )
			{
				new CalendarSyncTask( Application.getInstance(), BaseTeamActivity.this, getLeague().selection.schedule ).execute( "create", getLeague().groups[ selectedTeamIndex ].groupID, "" + calendarId, fromStore ? "1" : "0" );
			}
		} );
	}

	/**
	 * Only WRITE_CALENDAR is checked here. "Yes" sends "delete" and "no" sends "unlink" with the
	 * group ID, while cancel closes the dialog without starting a task.
	 */
	public void OnRemoveAllFromCalendarClick( View view )
	{
		if( !AppUtils.requestPermissionIfNeeded( this, Manifest.permission.WRITE_CALENDAR, REQUEST_DELETE_CALENDAR ) )
			return;
		scheduleScrollPosition = getLeague().scheduleItems.size();
		final Group group = getSelectedTeam();
		if( group == null )
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( getString( R.string.dialog_delete_calendar_entries) )
				.setMessage( getString( R.string.dialog_delete_calendar_entries_text ) )
				.setPositiveButton( R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id )
					{
						new CalendarSyncTask( getApplicationContext(), BaseTeamActivity.this, null ).execute( "delete", group.groupID );

					}
				} )
				.setNeutralButton( R.string.dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id )
					{
						new CalendarSyncTask( getApplicationContext(), BaseTeamActivity.this, null ).execute( "unlink", group.groupID );
					}
				} )
				.setNegativeButton( R.string.dialog_cancel, null );
		builder.create().show();
	}

	private void updateCalendarEntries()
	{
		// Returns silently without the permission; the automatic update never asks for it.
		if( !AppUtils.hasPermission( this, Manifest.permission.WRITE_CALENDAR ) )
			return;
		Group group = getSelectedTeam();
		if( group == null )
			return;
		new CalendarSyncTask( getApplicationContext(), this, getLeague().selection.schedule ).execute( "update", group.groupID );
	}

	protected void updateViewPager( boolean refreshFragments )
	{
		// Returns quietly when called before onCreate has created the adapter, pager and tab
		// strip.
		if( pagerAdapter == null || pager == null || tabStrip == null )
			return;
		AppLog.debug( this, "updateViewPager", pagerAdapter.getCount() + " items in view pager, current selection: " + pager.getCurrentItem() );
		pagerAdapter.setUpdateRequested( refreshFragments );
		// The squad page needs squad data
		if( pager.getCurrentItem() == 3 && ( getLeague().selection == null || getLeague().selection.firstLeague() == null ) )
			pager.setCurrentItem( 0 );
		pager.getAdapter().notifyDataSetChanged();
		// Tabs stretch to fill the strip when pagerAdapter.getCount() is three or less, on medium screens
		// or in landscape.
		tabStrip.setShouldExpand( pagerAdapter.getCount() <= 3 || AppUtils.isMediumScreen() || AppUtils.isLandscape() );
		tabStrip.updateTabs();
	}

	@Override
	public void onDeleted()
	{
		// Created and deleted entries refresh the pager so its pages reflect the change; onUpdated
		// only shows a toast.
		updateViewPager( false );
		Toast.makeText( this, getString( R.string.dialog_calendar_entry_removed ), Toast.LENGTH_SHORT ).show();
	}

	@Override
	public void onCreated()
	{
		updateViewPager( false );
		Toast.makeText( this, getString( R.string.dialog_calendar_entry_created ), Toast.LENGTH_SHORT ).show();
	}

	@Override
	public void onUpdated()
	{
		Toast.makeText( this, getString( R.string.dialog_calendar_entry_updated ), Toast.LENGTH_SHORT ).show();
	}

	/**
	 * When the model already starts with the manufacturer (a case-sensitive check), only the model
	 * is used. With manufacturer "Abc" and model "Abc 10" the result is capitalizeFirst("Abc 10"),
	 * while "abc" with model "X1" gives capitalizeFirst("abc") + " X1".
	 */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if( model.startsWith( manufacturer ) )
			return AppUtils.capitalizeFirst( model );
		else
			return AppUtils.capitalizeFirst( manufacturer ) + " " + model;
	}

	/**
	 * Stores the index under save_selected_navigation_item with apply(), which writes the change
	 * in the background, and then calls onTeamChanged; the index itself is not range-checked.
	 */
	protected void setSelectedTeam( int index )
	{
		selectedTeamIndex = index;
		preferences.edit().putInt( getString( R.string.save_selected_navigation_item ), selectedTeamIndex ).apply();
		AppLog.debug( this, "setTeamID", "currentTeamID: " + selectedTeamIndex );
		onTeamChanged();
	}
}
