/*
 * Drives the live ticker screen under Robolectric against the stub club server. Each test opens
 * the screen from the intent that the game detail screen's score row starts. Each test builds one
 * or more ticker screens from that intent, presses event buttons, answers the dialogs that follow
 * and polls until rows, scores or panels change. A second device is simulated by changing the
 * static AppState.uuid before building or refreshing a screen that should act as that device. The
 * order of swapping the id and building the screen therefore matters. The server is started before
 * every test and stopped after it.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.tapRow;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.renritia.AppTestSupport;
import de.renritia.core.AppState;
import de.renritia.stub.ClubServer;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A 1000dp tall screen gives the ticker list room to lay out more rows, and the row checks read
 * those rows from the list's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LiveTickerActivityTest {

    /**
     * The stub server. The retry test replaces this field with a new instance, so tearDown stops
     * whichever server is current.
     */
    private ClubServer server;
    /**
     * The intent the score row started. Each follow() builds a new ticker screen from it, so every
     * screen in a test shows the same game.
     */
    private Intent tickerIntent;

    @Before
    public void setUp() throws Exception {
        // The server must run before the main screen starts, because the detail screen is reached
        // through the main screen's loaded schedule.
        server = AppTestSupport.startServer();
        // The game that started an hour ago, from its detail screen's score row
        DetailActivity detail = tapRow(startMain().get(), 2, R.id.schedule_list, 1, DetailActivity.class).get();
        // Under Robolectric the click only records the started activity. getNextStartedActivity
        // then takes that intent without launching the ticker here.
        detail.findViewById(R.id.detail_scoreRow).performClick();
        tickerIntent = shadowOf(detail).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fresh ticker screen from the stored intent and runs it through to resumed. It then
     * waits until loading has settled, and either of two states ends the wait: the progress marker
     * is gone and the no-ticker notice shows, or the list has at least one row.
     */
    private LiveTickerActivity follow() {
        ActivityController<LiveTickerActivity> controller = Robolectric.buildActivity(LiveTickerActivity.class, tickerIntent).setup();
        LiveTickerActivity ticker = controller.get();
        // Because && binds tighter than ||, a non-empty list ends the wait even while the progress
        // marker is still visible.
        waitFor("the ticker", () -> ticker.findViewById(R.id.marker_progress).getVisibility() == View.GONE
                && ticker.findViewById(R.id.info_noticker).getVisibility() == View.VISIBLE || !rows(ticker).isEmpty());
        return ticker;
    }

    /**
     * Matches substrings, so "1:0" also finds a longer goal row such as one starting "1:0 goal
     * for".
     */
    private static boolean shows(LiveTickerActivity ticker, String text) {
        return rows(ticker).stream().anyMatch(row -> row.contains(text));
    }

    private static List<String> rows(LiveTickerActivity ticker) {
        return texts(ticker.findViewById(R.id.liveticker_list));
    }

    private static String homeScore(LiveTickerActivity ticker) {
        return ((android.widget.TextView) ticker.findViewById(R.id.homeTeamScore)).getText().toString();
    }

    /** Taps into the message field and types */
    private static void typeMessage(LiveTickerActivity ticker, String text) {
        EditText message = ticker.findViewById(R.id.message);
        // The focus listener is called by hand because setText does not fire it. Whatever the
        // screen does on focus therefore happens before the text is set.
        message.getOnFocusChangeListener().onFocusChange(message, true);
        message.setText(text);
    }

    /**
     * Presses the positive button of the newest alert dialog, then idles the main looper so the
     * click's posted work runs before the test goes on. Tests call it once per dialog, in the
     * order the dialogs open.
     */
    private static void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickeringSendsEventsThatAnotherFollowerSees() {
        LiveTickerActivity ticker = follow();
        // The first screen built in a test belongs to the current id, and it shows the tickering
        // buttons.
        assertEquals(View.VISIBLE, ticker.findViewById(R.id.liveticker_actions).getVisibility());

        // A goal for the home side, scored by the first player on offer
        ticker.findViewById(R.id.button_home_plus).performClick();
        // Sending with a pending goal opens the scorer dialog instead of sending at once.
        ticker.findViewById(R.id.button_send).performClick();
        AlertDialog scorers = ShadowAlertDialog.getLatestAlertDialog();
        // Index 0 is the no-player entry, so index 1 is the first player.
        scorers.getListView().setItemChecked(1, true);
        confirmLatestDialog();
        // A text message
        typeMessage(ticker, "Full hall today");
        ticker.findViewById(R.id.button_send).performClick();
        // The test waits for three things: exactly one row with the new score, the message row,
        // and a hidden upload marker. Together they show both events reached the server before
        // another device reads them.
        waitFor("both events sent", () -> rows(ticker).stream().filter(row -> row.contains("1:0")).count() == 1
                && shows(ticker, "Full hall today") && ticker.findViewById(R.id.liveticker_uploading).getVisibility() != View.VISIBLE);

        // Keeps the tickering device's id so it can be put back. AppState.uuid is static and
        // shared by every screen built here.
        String tickerer = AppState.uuid;
        AppState.uuid = "second-follower";
        LiveTickerActivity follower = follow();
        waitFor("the events at the follower", () -> shows(follower, "Full hall today"));
        // The goal row must start with the new score and name the team. The rows are passed as the
        // failure message so they appear when the check fails.
        assertTrue(rows(follower).toString(), rows(follower).stream().anyMatch(row -> row.startsWith("1:0") && row.contains("SC Gast")));
        assertEquals("1", homeScore(follower));
        // The follower sees who tickers and may take over
        assertEquals(View.VISIBLE, follower.findViewById(R.id.tickerer_row).getVisibility());
        // A device other than the tickerer gets no tickering buttons.
        assertEquals(View.GONE, follower.findViewById(R.id.liveticker_actions).getVisibility());
        // Restores the id, so any later screen acts as the tickerer again.
        AppState.uuid = tickerer;
    }

    @Test
    public void aFollowerSeesThePlayerOfAnEventThatComesByRefresh() {
        LiveTickerActivity ticker = follow();
        String tickerer = AppState.uuid;
        AppState.uuid = "second-follower";
        // The follower is built before the goal is sent, so only the refresh further down can
        // bring the goal to it.
        LiveTickerActivity follower = follow();
        AppState.uuid = tickerer;

        ticker.findViewById(R.id.button_home_plus).performClick();
        ticker.findViewById(R.id.button_send).performClick();
        // The first player with a shirt number, by which the ticker names a scorer
        ShadowAlertDialog.getLatestAlertDialog().getListView().setItemChecked(2, true);
        confirmLatestDialog();
        waitFor("the goal sent", () -> shows(ticker, "1:0") && ticker.findViewById(R.id.liveticker_uploading).getVisibility() != View.VISIBLE);

        // The refresh is made with the follower's id set again.
        AppState.uuid = "second-follower";
        shadowOf(follower).clickMenuItem(R.id.action_refresh);
        waitFor("the goal at the follower", () -> shows(follower, "1:0"));
        // The follower's goal row must already carry a scorer after "by ", the entry chosen on the
        // tickering screen.
        assertTrue(rows(follower).toString(), shows(follower, "1:0 goal for SC Gast by "));
        AppState.uuid = tickerer;
    }

    @Test
    public void aPenaltyNamesAPlayerOrOfficialAndTheScorersStayPlayers() {
        LiveTickerActivity ticker = follow();
        // One swap is in effect for the penalty. The row checked below names the club as the side
        // that got two minutes.
        ticker.findViewById(R.id.button_swap).performClick();

        // Two minutes for the guest side (the club): "no person", its three players and a reserve
        ticker.findViewById(R.id.button_guest_2min).performClick();
        ticker.findViewById(R.id.button_send).performClick();
        AlertDialog persons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, persons.getListView().getCount());
        persons.getListView().setItemChecked(2, true);
        confirmLatestDialog();
        waitFor("the penalty sent", () -> shows(ticker, "Two minutes for TuS Tustengern"));

        // Two more swaps make three in all. Three is odd, so the sides stand as after the first
        // swap, and the guest goal below is again the club's.
        ticker.findViewById(R.id.button_swap).performClick();
        ticker.findViewById(R.id.button_swap).performClick();
        ticker.findViewById(R.id.button_guest_plus).performClick();
        // Sending opens the scorer dialog. The test only counts its entries and leaves it open.
        ticker.findViewById(R.id.button_send).performClick();
        // "No player" and the three players, without the reserve
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void takingOverClosesTheFormerTickerersPanel() {
        LiveTickerActivity ticker = follow();
        // Half-time asks for no person, so send goes out without a dialog.
        ticker.findViewById(R.id.button_halftime).performClick();
        ticker.findViewById(R.id.button_send).performClick();
        waitFor("the half-time sent", () -> shows(ticker, ticker.getString(R.string.ticker_message_halftime)));

        String tickerer = AppState.uuid;
        AppState.uuid = "new-tickerer";
        LiveTickerActivity other = follow();
        // The takeover asks for confirmation first. The actions panel is checked only after that
        // button is pressed and the looper idled.
        other.findViewById(R.id.tickerer_takeover).performClick();
        confirmLatestDialog();
        assertEquals(View.VISIBLE, other.findViewById(R.id.liveticker_actions).getVisibility());
        // Idles the main looper once so work posted by the takeover runs. The condition then
        // returns true at once.
        waitFor("the take-over at the server", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        });
        AppState.uuid = tickerer;

        // The former tickerer refreshes with its own id back in place.
        shadowOf(ticker).clickMenuItem(R.id.action_refresh);

        // Losing control must hide the actions and open a dialog titled with the other-control
        // message.
        waitFor("the former tickerer told", () -> ticker.findViewById(R.id.liveticker_actions).getVisibility() == View.GONE);
        assertEquals(ticker.getString(R.string.dialog_other_control_ticker_message_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aDeletedEventGoesFromTheListAndTheServer() {
        LiveTickerActivity ticker = follow();
        typeMessage(ticker, "Typo");
        ticker.findViewById(R.id.button_send).performClick();
        // Also waits for the delete control to become visible before tapping it.
        waitFor("the message sent", () -> shows(ticker, "Typo") && ticker.findViewById(R.id.liveticker_delete).getVisibility() == View.VISIBLE);

        ticker.findViewById(R.id.liveticker_delete).performClick();
        confirmLatestDialog();

        waitFor("the message gone", () -> !shows(ticker, "Typo"));
        // A fresh screen as another device shows what the server now holds, and the message must
        // be absent there too.
        AppState.uuid = "another-follower";
        LiveTickerActivity follower = follow();
        assertFalse(shows(follower, "Typo"));
    }

    @Test
    public void removingAPenaltyGoalPutsTheScoreBack() {
        LiveTickerActivity ticker = follow();
        ticker.findViewById(R.id.button_home_plus).performClick();
        ticker.findViewById(R.id.button_send).performClick();
        // The scorer dialog of the plain goal is confirmed with no entry checked.
        confirmLatestDialog();
        // A seven-metre goal makes send open two dialogs in a row, so two confirmations follow.
        ticker.findViewById(R.id.button_home_7m).performClick();
        ticker.findViewById(R.id.button_send).performClick();
        // No player, then the first outcome: scored
        confirmLatestDialog();
        confirmLatestDialog();
        // 2:0 means both goals counted and were sent, since the upload marker must also be hidden.
        waitFor("both goals sent", () -> rows(ticker).stream().anyMatch(row -> row.startsWith("2:0"))
                && ticker.findViewById(R.id.liveticker_uploading).getVisibility() != View.VISIBLE);

        ticker.findViewById(R.id.liveticker_delete).performClick();
        confirmLatestDialog();

        // After the delete is confirmed, the home score must drop from the 2 of the 2:0 row to 1.
        assertEquals("1", homeScore(ticker));
    }

    @Test
    public void afterSendingTheTickerTakesTheServersScoreAgain() {
        // Both screens run under the same id, so the second one below is a tickerer too.
        LiveTickerActivity ticker = follow();
        typeMessage(ticker, "Warm-up");
        ticker.findViewById(R.id.button_send).performClick();
        waitFor("the message sent", () -> shows(ticker, "Warm-up") && ticker.findViewById(R.id.liveticker_uploading).getVisibility() != View.VISIBLE);

        // The same tickerer scores from a second screen of the game
        LiveTickerActivity second = follow();
        second.findViewById(R.id.button_home_plus).performClick();
        second.findViewById(R.id.button_send).performClick();
        confirmLatestDialog();
        waitFor("the goal sent", () -> rows(second).stream().anyMatch(row -> row.startsWith("1:0"))
                && second.findViewById(R.id.liveticker_uploading).getVisibility() != View.VISIBLE);

        // The first screen took no part in the goal, so only the refresh can bring its home score
        // to 1.
        shadowOf(ticker).clickMenuItem(R.id.action_refresh);
        waitFor("the server's score", () -> "1".equals(homeScore(ticker)));
    }

    @Test
    public void withTheServerDownTheConnectionWarningRetries() throws Exception {
        // Stopped before the ticker is built, so the screen's first load fails.
        server.stop();
        // Built directly rather than through follow(). follow()'s wait needs the list or the
        // no-ticker notice, and neither appears here.
        LiveTickerActivity ticker = Robolectric.buildActivity(LiveTickerActivity.class, tickerIntent).setup().get();
        waitFor("the warning", () -> ticker.findViewById(R.id.connection_warning).getVisibility() == View.VISIBLE);
        // The new server takes the default port again, and the field is replaced so tearDown stops
        // this instance.
        server = new ClubServer(ClubServer.DEFAULT_PORT);
        server.start();

        // Tapping the warning starts the retry.
        ticker.findViewById(R.id.connection_warning).performClick();

        waitFor("the ticker", () -> ticker.findViewById(R.id.liveticker_actions).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theScheduleShowsTheLiveScoreOfATickeredGame() {
        LiveTickerActivity ticker = follow();
        ticker.findViewById(R.id.button_guest_plus).performClick();
        ticker.findViewById(R.id.button_send).performClick();
        confirmLatestDialog();
        // A guest goal gives 0:1.
        waitFor("the goal sent", () -> rows(ticker).stream().anyMatch(row -> row.startsWith("0:1")));

        // A main screen started after the goal. Index 2 of its pager is the schedule page.
        MainActivity main = startMain().get();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The schedule list may not exist right after the page change, so the check guards against
        // null before reading its texts.
        waitFor("the live score in the schedule", () -> main.findViewById(R.id.schedule_list) != null
                && texts(main.findViewById(R.id.schedule_list)).contains("0:1"));
    }
}
