/*
 * Shows the league's results and schedule as two tabs of a pager, with all data held in the shared
 * DataCache singleton. onCreate either starts a full load through startHomeTask when awayList is
 * missing or empty, or renders the cached lists at once. Every reload hides the pager behind a
 * loading flag. Completion comes back through onCancel or onCalendarReloaded, which rebuild the
 * two StandingsAdapters and then reveal either the pager or the connection warning. The away-games
 * toggle triggers startSyncTask and is saved in Prefs, except for tournament sport kinds, where it
 * is forced on and hidden.
 */
package de.renritia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.LoadingScreenListener;
import de.renritia.core.DataCache;
import de.renritia.core.Prefs;
import de.renritia.liveticker.CalendarView;
import de.renritia.liveticker.TickerCallback;
import de.renritia.widget.PagerSlidingTabStrip;
import de.renritia.widget.adapter.StandingsAdapter;
import de.renritia.widget.adapter.TabPagerAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

public class CalendarActivity extends ToolbarActivity implements TickerCallback, CalendarView {

    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Created on the first prepareAdapters call, over itemsR and itemsS, and reused on every later
     * call.
     */
    public StandingsAdapter resultsAdapter, scheduleAdapter;
    /**
     * Filled from the saved bundle in onRestoreInstanceState; they stay 0 when nothing was saved.
     */
    public int scrollPositionResults, scrollPositionSchedule;
    /**
     * Passed to startSyncTask, so it decides which games a sync fetches.
     */
    public boolean showAwayGames;
    /**
     * Null until onCreateOptionsMenu runs, and updateMenu dereferences it, so updateMenu must not
     * be called before the menu exists.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tournament sport kinds always include away games and ignore the stored preference.
        switch (AppUtils.getSportKind()) {
            case GLOBAL_SPORT_HANDBALL_TOURNAMENT:
            case GLOBAL_SPORT_SOCCER_TOURNAMENT:
                this.showAwayGames = true;
                break;
            default:
                this.showAwayGames = Prefs.getBoolean(getString(R.string.save_show_away_games), false);
        }

        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);
        // A limit of 1 keeps the page next to the visible one alive.
        this.pager.setOffscreenPageLimit(1);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
        tabs.setViewPager(this.pager);

        this.setWatermarkImage();

        // A missing or empty awayList is taken to mean the cache needs a full load; otherwise the
        // cached lists are shown without syncing.
        if (this.getLeague().awayList == null || this.getLeague().awayList.isEmpty()) {
            this.reloadData();
        } else {
            this.reloadCalendarView(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that updateMenu can later change the toggle's visibility and title.
        this.menu = menu;
        this.getMenuInflater().inflate(R.menu.calendar, menu);
        this.updateMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.action_show_away_games:
                // Flips the mode, re-syncs with the new value, updates title and label, then
                // stores the choice; it falls through to the superclass instead of returning true.
                this.showAwayGames = !this.showAwayGames;
                this.reloadCalendarView(true);
                this.updateMenu();
                Prefs.putBoolean(this.getString(R.string.save_show_away_games), this.showAwayGames);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty, so returning from the background does not trigger any reload.
     */
    @Override
    protected void onResumeFromBackground() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list views exist only once their fragments are built, which is why each scroll
        // position is saved only when its view is found.
        outState.putInt(this.getString(R.string.save_selected_navigation_tab_calendar), this.pager.getCurrentItem());

        StickyListHeadersListView resultsListView = (StickyListHeadersListView) this.findViewById(R.id.results_list);
        if (resultsListView != null) {
            outState.putInt(this.getString(R.string.save_current_scroll_position_results), resultsListView.getFirstVisiblePosition());
        }
        StickyListHeadersListView scheduleListView = (StickyListHeadersListView) this.findViewById(R.id.calendar_list);
        if (scheduleListView != null) {
            outState.putInt(this.getString(R.string.save_current_scroll_position_schedule), scheduleListView.getFirstVisiblePosition());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each key is checked first, because the scroll keys are written only when their list view
        // existed at save time.
        if (savedInstanceState.containsKey(this.getString(R.string.save_selected_navigation_tab_calendar))) {
            this.pager.setCurrentItem(savedInstanceState.getInt(this.getString(R.string.save_selected_navigation_tab_calendar)));
        }

        if (savedInstanceState.containsKey(this.getString(R.string.save_current_scroll_position_results))) {
            this.scrollPositionResults = savedInstanceState.getInt(this.getString(R.string.save_current_scroll_position_results));
        }
        if (savedInstanceState.containsKey(this.getString(R.string.save_current_scroll_position_schedule))) {
            this.scrollPositionSchedule = savedInstanceState.getInt(this.getString(R.string.save_current_scroll_position_schedule));
        }
    }

    /**
     * Retry action for the connection warning; it always does a full reload.
     */
    public void OnClickConnectionWarning(View view) {
        this.reloadData();
    }

    /**
     * Reloads the entire data cache.
     */
    private void reloadData() {
        // Cleared first so that a stale failure from an earlier attempt does not make onCancel or
        // reloadCalendarView report an error for this load.
        DataCache.getInstance().loadingFailed = false;
        AppLog.debug(this, "loadCalendar", "Reloading data...");
        this.findViewById(R.id.pager).setVisibility(View.GONE);
        this.findViewById(R.id.connection_warning).setVisibility(View.GONE);
        AppUtils.showSponsorLoadingFlag(this, null, false);
        // The outcome is handled in onCancel, which reads loadingFailed to choose between the
        // warning and a calendar sync.
        this.getLeague().startHomeTask(this);
    }

    @Override
    public void onCancel() {
        this.getLeague().syncing = false;

        if (DataCache.getInstance().loadingFailed) {
            AppLog.debug(this, "onLeagueLoaded", "Data not loaded");
            AppUtils.hideLoadingScreen((Activity) this, (LoadingScreenListener) null);
            this.findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
        } else {
            // On success the sync is chained with updateData true, so the current away-games
            // setting is applied to the freshly loaded data.
            this.reloadCalendarView(true);
        }
    }

    /**
     * Reloads the calendar views.
     *
     * @param updateData
     *            <code>true</code> if the data should be updated first
     */
    private void reloadCalendarView(boolean updateData) {
        // After a failed load no sync is attempted; only the warning is shown.
        if (DataCache.getInstance().loadingFailed) {
            AppLog.debug(this, "reloadCalendarView", "Error retrieving calendar, cannot refresh");
            this.findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
        } else {
            AppLog.debug(this, "reloadCalendarView", "Reloading calendar view...");
            this.findViewById(R.id.pager).setVisibility(View.GONE);
            this.findViewById(R.id.connection_warning).setVisibility(View.GONE);
            AppUtils.showSponsorLoadingFlag(this, null, false);
            // true starts startSyncTask, which reports back through the callback; false renders
            // the cached lists straight away through onCalendarReloaded.
            if (updateData) {
                this.getLeague().startSyncTask(this, this.showAwayGames);
            } else {
                this.onCalendarReloaded();
            }
        }
    }

    @Override
    public void onCalendarReloaded() {
        // Adapters are refreshed before the loading screen is hidden, so the pager reappears with
        // the new data.
        this.prepareAdapters();
        this.getLeague().syncing = false;
        AppLog.debug(this, "onCalendarViewReloaded", "Calendar view reloaded, preparing for rendering...");
        AppUtils.hideLoadingScreen(this, new LoadingScreenListener() {
            @Override
            public void onLoadingScreenHidden() {
                // The warning shows only when neither list holds a game.
                if (getLeague().calendarScheduleItems.size() == 0 && getLeague().calendarResultItems.size() == 0) {
                    AppLog.debug(this, "onCalendarViewReloaded", "Nothing to render...");
                    findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.pager).setVisibility(View.VISIBLE);
                    AppLog.debug(this, "onCalendarViewReloaded", "Finished rendering calendar view");
                }
            }
        });
    }

    /**
     * Prepares the adapters with new data.
     */
    public void prepareAdapters() {
        int layoutId = R.layout.fragment_calendar_header;
        // A cancelled league switches both adapters to the older header layout.
        if (this.getLeague().cancelled) {
            layoutId = R.layout.fragment_calendar_header_old;
        }

        // Column paths and view ids pair up by index, so both arrays must keep the same length and
        // order; dotted paths such as homeTeam.favoriteName reach into nested fields.
        String[] columns = new String[] { "date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "address", "score" };
        int[] columnViews = new int[] { R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.address, R.id.score };
        // Only the first call passes a list; later calls just reset the columns, ids and layout
        // and call notifyDataSetChanged.
        if (this.resultsAdapter == null) {
            this.resultsAdapter = new StandingsAdapter(this, this.getLeague().calendarResultItems, layoutId, R.layout.fragment_calendar_results_row, columns, columnViews, "date", true, false);
        } else {
            this.resultsAdapter.setFromKeys(columns);
            this.resultsAdapter.setToIds(columnViews);
            this.resultsAdapter.setHeaderLayout(layoutId);
            this.resultsAdapter.notifyDataSetChanged();
        }

        // The schedule tab shows referee and judges in place of the score column.
        columns = new String[] { "date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "address", "referee", "judges" };
        columnViews = new int[] { R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.address, R.id.referee, R.id.judges };
        if (this.scheduleAdapter == null) {
            this.scheduleAdapter = new StandingsAdapter(this, this.getLeague().calendarScheduleItems, layoutId, R.layout.fragment_calendar_schedule_row, columns, columnViews, "date", true, false);
        } else {
            this.scheduleAdapter.setFromKeys(columns);
            this.scheduleAdapter.setToIds(columnViews);
            this.scheduleAdapter.setHeaderLayout(layoutId);
            this.scheduleAdapter.notifyDataSetChanged();
        }

        // Called after both adapters are set, so the tabs pick up the current adapters.
        this.pagerAdapter.refreshTabs();
    }

    @Override
    public DataCache getLeague() {
        return DataCache.getInstance();
    }

    /**
     * Updates the menu options.
     */
    private void updateMenu() {
        // Tournaments get a title formatted with the short app name and no toggle. Other sports
        // get a title for the current mode and a toggle label naming the opposite mode, for
        // example "show home games" while away games are shown.
        switch (AppUtils.getSportKind()) {
            case GLOBAL_SPORT_HANDBALL_TOURNAMENT:
            case GLOBAL_SPORT_SOCCER_TOURNAMENT:
                this.setTitle(String.format(this.getString(R.string.action_calendar_ownclub), this.getString(R.string.app_name_short)));
                this.menu.findItem(R.id.action_show_away_games).setVisible(false);
                break;
            default:
                this.menu.findItem(R.id.action_show_away_games).setVisible(true);
                if (this.showAwayGames) {
                    this.setTitle(R.string.title_activity_overallschedule);
                    this.menu.findItem(R.id.action_show_away_games).setTitle(R.string.action_show_home_games);
                } else {
                    this.setTitle(R.string.title_activity_calendar);
                    this.menu.findItem(R.id.action_show_away_games).setTitle(R.string.action_show_away_games);
                }
                break;
        }
    }
}
