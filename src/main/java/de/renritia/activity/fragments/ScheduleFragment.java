/*
 * Shows a team's game schedule in a sticky-header list, using the adapter and saved scroll
 * position held by the hosting BaseTeamActivity, plus two footers: a "no more games" note and an
 * add-to-calendar button. updateContent binds or refreshes that adapter, restores the saved scroll
 * position once, and switches the footers and the empty-list message. While the fragment is
 * resumed and visible, a repeating 30-second CountDownTimer starts LiveTickerScoresTask downloads.
 * downloadTask and lastDownload are shared state that keep at most one task running and space
 * downloads about 30 seconds apart. Results come back through onResponse, which rebinds the list
 * without starting another download.
 */
package de.renritia.activity.fragments;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.activity.BaseTeamActivity;
import de.renritia.activity.DetailActivity;
import de.renritia.core.DataCache;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.liveticker.LiveTickerScoresTask;
import de.renritia.liveticker.ScoresListener;
import de.renritia.model.Game;
import de.renritia.widget.adapter.BoundListAdapter;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleFragment extends AbstractListFragment implements ScoresListener
{

    private View favoritesFooter;
    private View addCalendarFooter;
    /**
     * Non-null while a scores download is running; downloadActions starts nothing new until
     * onResponse or onCancelled clears it.
     */
    private LiveTickerScoresTask downloadTask;

    /**
     * Time the latest download was started, set in downloadActions; null makes refreshIfStale
     * download at once.
     */
    private Calendar   lastDownload;
    private CountDownTimer refreshTimer;    //refreshes scores every 30 seconds

    @Override
    public void setupListView(LayoutInflater inflater)
    {
        initList(R.id.schedule_list, new ScheduleItemClickListener());

        //make a "no more games" footer for favorites mode
        int footerMonths = Settings.getInstance().favorites_months_after;
        // With favorites_months_after of 1 the singular string is used, otherwise the count is
        // formatted into the plural one; e.g. 3 formats list_footer_schedule_2 with 3, and
        // list_footer_schedule_3 is appended in both cases.
        String footer = String.format("%s %s", footerMonths == 1 ? getString(R.string.list_footer_schedule_1) : String.format(getString(R.string.list_footer_schedule_2), footerMonths), getString(R.string.list_footer_schedule_3));
        favoritesFooter = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
        ((TextView)favoritesFooter.findViewById(R.id.favorites_list_footer_text)).setText(footer);
        favoritesFooter.setEnabled(false);
        // Both footers are added only here; updateContent just toggles their inner views, and it
        // dereferences favoritesFooter without a null check, so setupListView must run first.
        listView.addFooterView(favoritesFooter);

        //"add to calendar" button
        addCalendarFooter = inflater.inflate(R.layout.fragment_list_footer_add_calendar, null, true);
        listView.addFooterView(addCalendarFooter);
    }

    @Override
    public void updateContent(boolean rebind)
    {
        updateContent(rebind, true);
    }

    /**
     * refresh is false only when called from onResponse, so a finished download can rebind the
     * list without at once starting the next one.
     */
    private void updateContent(boolean rebind, boolean refresh)
    {
        AppLog.debug(this, "update", "Updating view content: " + rebind);

        // This can run from async callbacks after the fragment has detached, and every later step
        // needs the activity.
        if (getActivity() == null)
        {
            AppLog.debug(this, "update", "Fragment is currently not attached to activity");
            return;
        }

        BoundListAdapter adapter = ((BaseTeamActivity) getActivity()).scheduleAdapter;

        // Bind information to list view
        if (adapter != null && rebind)
        {
            final StickyListHeadersListView v = (StickyListHeadersListView) rootView.findViewById(R.id.schedule_list);

            // The adapter is replaced only when it differs, so the list keeps its state when the
            // same adapter just reports changed data.
            if (v.getAdapter() != adapter)
                v.setAdapter(adapter);
            else
                adapter.notifyDataSetChanged();

            // Set saved scroll position
            AppLog.debug(this, "update", "Resetting saved scroll position");
            // Posted so the selection is applied after the list has taken the new data; the
            // activity is checked again because the fragment may detach before the runnable runs.
            v.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() == null)
                    {
                        return;
                    }
                    if (((BaseTeamActivity) getActivity())
                            .scheduleScrollPosition > 0)
                    {
                        // The saved position is used once and then set back to 0, so later rebinds
                        // don't jump there again; 0 means nothing is saved.
                        v.setSelection(((BaseTeamActivity) getActivity()).scheduleScrollPosition);
                        AppLog.debug(this, "run", "List position set to savedScrollPositionSchedules="
                                + ((BaseTeamActivity) getActivity()).scheduleScrollPosition);
                        ((BaseTeamActivity) getActivity()).scheduleScrollPosition = 0;
                    }
                }
            });
        }

        //show "no more games" message in favorites mode
        if (((BaseTeamActivity)getActivity()).isFavoritesMode() && Settings.getInstance().favorites_months_after > 0)
        {
            favoritesFooter.findViewById(R.id.favorites_list_footer).setVisibility(View.VISIBLE);
        }
        else
        {
            favoritesFooter.findViewById(R.id.favorites_list_footer).setVisibility(View.GONE);
        }

        //show "add to calendar" button based on whether favorites mode is active
        if (addCalendarFooter != null)
        {
            // Favorites mode hides both calendar buttons; otherwise the second button shows when
            // the selected group's groupID is in the saved whole-league calendar list, and the
            // first shows when it isn't.
            if (((BaseTeamActivity)getActivity()).isFavoritesMode())
            {
                addCalendarFooter.findViewById(R.id.list_footer_add_calendar).setVisibility(View.GONE);
                addCalendarFooter.findViewById(R.id.list_footer_add_calendar_2).setVisibility(View.GONE);
            }
            else if (Prefs.getStringList(getString(R.string.save_calendar_whole_leagues), new ArrayList())
                    .contains(((BaseTeamActivity)getActivity()).getLeague().groups[((BaseTeamActivity)getActivity()).selectedTeamIndex].groupID))
            {
                addCalendarFooter.findViewById(R.id.list_footer_add_calendar).setVisibility(View.GONE);
                addCalendarFooter.findViewById(R.id.list_footer_add_calendar_2).setVisibility(View.VISIBLE);
            }
            else
            {
                addCalendarFooter.findViewById(R.id.list_footer_add_calendar).setVisibility(View.VISIBLE);
                addCalendarFooter.findViewById(R.id.list_footer_add_calendar_2).setVisibility(View.GONE);
            }
        }

        //show "no games" message on an empty list
        if (adapter == null || adapter.getCount() == 0)
            rootView.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
        else
        {
            rootView.findViewById(R.id.info_nogames).setVisibility(View.GONE);
        }

        // Downloads happen only when the list has games.
        if (adapter != null && adapter.getCount() != 0)
        {
            if (refresh)
            {
                if (rebind)
                {
                    // A rebind clears lastDownload so refreshIfStale downloads now, whatever the
                    // 30-second window says.
                    lastDownload = null;
                }
                refreshIfStale();
            }

            AppLog.debug(this, "update", "Finished updating view content");
        }
    }

    @Override
    public void onResponse(int newItemsAvailable)
    {
        // Cleared first so the next timer tick can start a new task.
        downloadTask = null;
        // The list is rebound only for a count other than 0 and below 400; 0 or anything from 400
        // up leaves it as it is.
        if (newItemsAvailable != 0 && newItemsAvailable < 400)
            updateContent(true, false);
    }

    @Override
    public DataCache getData()
    {
        if (getActivity() == null)
            return null;
        return ((BaseTeamActivity)getActivity()).getLeague();
    }

    @Override
    public void onCancelled()
    {
        AppLog.debug(this, "onDownloadCancelled", "Download cancelled");
        downloadTask = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The timer stops here so no downloads run while paused; onResume starts it again.
        stopTimer();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The timer restarts only when the fragment is the page the user sees.
        if (getUserVisibleHint())
        {
            startTimer();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopTimer();
    }

    /**
     * Cancelling keeps the reference; startTimer always assigns a new timer.
     */
    public void stopTimer()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
        }
    }

    /**
     * Does nothing while a task runs; otherwise starts one download for the selected group and
     * stamps lastDownload.
     */
    private void downloadActions()
    {
        if (downloadTask != null)
            return;
        AppLog.debug(this, "downloadActions", "Downloading actions...");
        AppLog.debug(this, "downloadActions", "ts: " + lastDownload);
        if (getActivity() != null)
        {
            int index = ((BaseTeamActivity)getActivity()).selectedTeamIndex;
            // An index past the end of groups passes a null group; e.g. selectedTeamIndex 3 with 3
            // groups gives null.
            downloadTask = new LiveTickerScoresTask(this, index >= getData().groups.length ? null : getData().groups[index]);
            downloadTask.execute();
            // The time is stamped when the download starts, not when it finishes, so staleness
            // counts from the request.
            lastDownload = Calendar.getInstance();
        }
    }

    public void startTimer()
    {
        //download if the last download is outdated
        refreshIfStale();

        // A single 30-second countdown with no tick work; onFinish restarts it, so it fires every
        // 30 seconds until stopTimer cancels it.
        refreshTimer = new CountDownTimer(30000, 30000)
        {
            @Override public void onTick(long millisUntilFinished) { }
            @Override public void onFinish()
            {
                AppLog.debug(this,"onFinish", "Countdown finished");
                // The restart comes before downloadActions so the cycle goes on even when that
                // returns early because a task is still running.
                refreshTimer.start(); //start timer again for next timer tick
                downloadActions();
            }
        }.start();
    }

    /**
     * Downloads if lastDownload is null or older than 30 seconds: a download at t=0s is stale at
     * t=40s (the cutoff 10s is after it) but not at t=20s (cutoff -10s).
     */
    private void refreshIfStale()
    {
        Calendar lastS = Calendar.getInstance();
        lastS.add(Calendar.SECOND, -30);

        if (lastDownload == null || lastDownload.before(lastS))
        {
            downloadActions();
        }
    }

    /**
     * Opens DetailActivity for the game that getSecondItem returns for the clicked position; when
     * that is null nothing starts.
     */
    public class ScheduleItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id1)
        {
            AppLog.debug(this,"onItemClick", "Item " + position + " clicked");
            if (getActivity() == null)
                return;

            // Start detail activity if a game was clicked
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            Game g = getData().getSecondItem(position);
            if (g != null) {
                // The game goes in under the package name plus ".game".
                intent.putExtra(getActivity().getPackageName() + ".game", g);
                startActivity(intent);
            }
        }
    }
}
