/*
 * Checks how the main screen loads and falls back when things go wrong, with the stub server
 * started around every test. Some tests start a first screen while the server is up and then stop
 * it or change the cache. Refreshes, restarts and resumes then show whether cached data, the
 * connection warning, the data warning or the end-of-testing notice appears. standingsShow reports
 * a text only once the pager is visible and the standings list exists, so tests can poll it while
 * loading is still under way. Other tests cover team choice and first-run favourites, the club
 * logo in game rows, and the loading sponsor with its click and showing counts.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.showList;
import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.renritia.AppTestSupport;
import de.renritia.core.AppState;
import de.renritia.core.Prefs;
import de.renritia.core.StorageUtils;
import de.renritia.stub.ClubServer;
import de.renritia.stub.SampleClub;
import de.tustengern.app.R;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ClubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean standingsShow(MainActivity activity, String text) {
        View list = activity.findViewById(R.id.standings_list);
        return activity.findViewById(R.id.pager).getVisibility() == View.VISIBLE && list != null && texts(list).contains(text);
    }

    @Test
    public void switchingTheTeamShowsItsTablesAndIsKeptForTheNextStart() {
        MainActivity activity = startMain().get();

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);

        // Index 1 of the team chooser is the second team, whose league must replace the first's.
        waitFor("the second team", () -> standingsShow(activity, "Oberliga Women"));
        assertFalse(texts(activity.findViewById(R.id.standings_list)).contains("Landesliga"));
        // A second start must come back to the chosen team without any input.
        MainActivity next = startMain().get();
        waitFor("the second team after a restart", () -> standingsShow(next, "Oberliga Women"));
    }

    @Test
    public void firstRunFavouritesAreStoredRegisteredAndShownTogether() {
        MainActivity activity = startMain().get();
        // A first start opens the favourites dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("the favourites dialog", dialog);
        ListView teams = dialog.findViewById(R.id.dialog_favorite_team_list);
        // There are two teams to pick. Checking only index 1 still stores G1~~~G2, so the first
        // team was already checked.
        assertEquals(2, teams.getCount());

        teams.setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("G1~~~G2", Prefs.getString(activity.getString(R.string.pref_key_list_favorites), ""));
        waitFor("the push registration", () -> server.registrations.containsKey(AppState.uuid));
        // The same favourites reach the server joined by commas rather than by ~~~.
        assertEquals("G1,G2", server.registrations.get(AppState.uuid).get("list_favorites"));
        assertTrue(activity.isFavoritesMode());
        waitFor("both teams' tables", () -> standingsShow(activity, "Oberliga Women") && standingsShow(activity, "Landesliga"));
    }

    @Test
    public void theClubsGameRowsShowItsLogoWhereItsNameIsCleared() {
        // Page 1 holds the results list.
        ListView list = showList(startMain().get(), 1, R.id.results_list);
        waitFor("the results", () -> texts(list).contains("HSG Nord"));

        // Searches the list's child views, which are only the rows laid out on screen, for the one
        // with the opponent.
        View row = null;
        for (int i = 0; row == null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("HSG Nord")) {
                row = list.getChildAt(i);
            }
        }
        ImageView logo = row.findViewById(R.id.guestTeamLogo);
        // The club's name text is empty while its logo is shown with a width, and the other side's
        // logo takes no width.
        assertEquals("", ((TextView) row.findViewById(R.id.guestTeam)).getText().toString());
        assertTrue(logo.isShown() && logo.getDrawable() != null && logo.getWidth() > 0);
        assertFalse(row.findViewById(R.id.homeTeamLogo).getWidth() > 0);
    }

    @Test
    public void refreshWithoutServerShowsTheCachedDataMarkedAsOld() {
        MainActivity activity = startMain().get();
        // Stopped after the first load, so the refresh can only fall back on what that load
        // cached.
        server.stop();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        // Cached standings carry the "Offline data" marker next to the usual rows.
        waitFor("the cached tables", () -> standingsShow(activity, "Offline data"));
        assertTrue(standingsShow(activity, "SC Gast"));
    }

    @Test
    public void cancellingALoadShowsTheCachedDataAndSaysSo() {
        MainActivity activity = startMain().get();
        // Counts league requests so far, then makes the server hold league answers on a latch so
        // the refresh stays under way until cancel.
        int requests = server.leagueRequests.get();
        server.leagueAnswers = new CountDownLatch(1);
        try {
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            waitFor("the download under way", () -> server.leagueRequests.get() > requests);
            View cancel = activity.findViewById(R.id.marker_progress_cancel);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
        } finally {
            // Releases the held answer in every case so the server does not stay blocked.
            server.leagueAnswers.countDown();
        }

        // Cancelling shows a toast, then the cached tables appear.
        assertEquals(activity.getString(R.string.dialog_reload_cancelled), ShadowToast.getTextOfLatestToast());
        waitFor("the cached tables", () -> standingsShow(activity, "Offline data"));
        assertTrue(standingsShow(activity, "SC Gast"));
    }

    @Test
    public void theConnectionWarningRetriesOnceTheServerIsBack() throws Exception {
        server.stop();
        MainActivity activity = startMain().get();
        // A new server on the default port. The field is replaced so tearDown stops this instance.
        server = new ClubServer(ClubServer.DEFAULT_PORT);
        server.start();

        activity.findViewById(R.id.connection_warning).performClick();

        waitFor("the tables", () -> standingsShow(activity, "SC Gast"));
        assertEquals(View.GONE, activity.findViewById(R.id.connection_warning).getVisibility());
    }

    @Test
    public void unusableDataShowsTheDataWarningOrTheEndOfTesting() throws Exception {
        MainActivity activity = startMain().get();
        server.stop();
        // What an earlier load left in the cache, without the team's league
        String unusable = "{\"s\":\"" + SampleClub.LAST_MODIFIED + "\",\"g\":{\"G1\":{}},\"l\":{}";
        // The cache holds a game but no league. The closing brace is added separately so the
        // second write can insert the quit flag before it.
        StorageUtils.writeFile("DataCache.json", unusable + "}");

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        waitFor("the data warning", () -> activity.findViewById(R.id.data_warning).getVisibility() == View.VISIBLE);
        // Without the quit flag only the data warning shows.
        assertEquals(View.GONE, activity.findViewById(R.id.info_endedtesting).getVisibility());
        // The same data with quit set to true must bring up the end-of-testing notice.
        StorageUtils.writeFile("DataCache.json", unusable + ",\"quit\":true}");

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        waitFor("the end of testing", () -> activity.findViewById(R.id.info_endedtesting).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backAfterTenMinutesInTheBackgroundReloads() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        controller.pause();
        // The screen is paused and the server stopped before resume, so the reload can only use
        // the cache.
        server.stop();
        // The session timer's ten minutes have passed
        ((Application) activity.getApplication()).sessionExpired = true;

        // Resuming with the session flag set must reload.
        controller.resume();

        waitFor("the reloaded tables", () -> standingsShow(activity, "Offline data"));
    }

    @Test
    public void theLoadingSponsorOpensItsLinkAndItsCountsGoToTheServerOnTheNextStart() {
        MainActivity activity = startMain().get();
        View sponsor = activity.findViewById(R.id.progress_sponsor);
        assertNotNull(((android.widget.ImageView) sponsor).getDrawable());

        // Tapping the sponsor starts a view intent and counts the click.
        sponsor.performClick();

        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Another start sends the statistics. The newest entry the server got must hold this
        // client's id and both counts at 1.
        startMain();
        Map<String, String> statistics = server.statistics.get(server.statistics.size() - 1);
        assertEquals(AppState.uuid, statistics.get("client"));
        assertEquals("1", statistics.get("sponsorCount"));
        assertEquals("1", statistics.get("sponsorClickCount"));
    }

    @Test
    public void everyTenthSponsorShownAsksForARating() {
        MainActivity activity = startMain().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismisses the favourites dialog first so the dialog checked later can only be the rating
        // prompt.
        shadowOf(Looper.getMainLooper()).idle();
        // With nine showings stored, the refresh's showing is the tenth and must bring the rating
        // prompt.
        Prefs.putInt(activity.getString(R.string.save_loading_sponsor_showing_count), 9);

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        waitFor("the rating prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(activity.getString(R.string.dialog_feedback_title)));
    }
}
