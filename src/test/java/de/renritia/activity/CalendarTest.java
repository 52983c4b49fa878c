/*
 * Drives the club calendar and the per-team device-calendar sync through the real activities,
 * against the ClubServer started before each case. The schedule case switches from home games to
 * all games and follows a row tap to DetailActivity. The season-over case rebuilds the main screen
 * after setting server.seasonOver and expects the results list. The sync case registers
 * DeviceCalendar and grants calendar permissions, then adds a team's games, moves one of them on
 * the server and refreshes, and finally removes the games again. Each step that depends on loading
 * waits through AppTestSupport.waitFor before it asserts.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.renritia.AppTestSupport;
import de.renritia.DeviceCalendar;
import de.renritia.core.Prefs;
import de.renritia.stub.ClubServer;
import de.renritia.stub.SampleClub;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CalendarTest {

    private ClubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Each case starts from a main screen that already shows its pager or the connection
        // warning.
        main = startMain().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles first so the dialog opened by the previous click exists, clicks the given button on
     * the latest dialog, then idles again so that whatever the button posts has run before the
     * test checks.
     */
    private static void confirm(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theClubCalendarShowsHomeGamesOrAllAndOpensAGame() {
        shadowOf(main).clickMenuItem(R.id.action_calendar);
        // The menu click only records the intent; the calendar screen exists once the activity is
        // built from that intent.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("the calendar", () -> calendar.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        ((ViewPager) calendar.findViewById(R.id.pager)).setCurrentItem(1);
        // The second page's list exists only after the pager has created that page, hence the wait
        // before reading it.
        waitFor("the schedule", () -> calendar.findViewById(R.id.calendar_list) != null);
        List<String> home = texts(calendar.findViewById(R.id.calendar_list));
        // Home games of both teams, no away game
        assertTrue(home.toString(), home.contains("HSG Nord") && !home.contains("SC Gast"));

        shadowOf(calendar).clickMenuItem(R.id.action_show_away_games);

        // Both parts must hold, so the wait ends only once the list actually contains an away
        // team.
        waitFor("all games", () -> calendar.findViewById(R.id.pager).getVisibility() == View.VISIBLE
                && texts(calendar.findViewById(R.id.calendar_list)).contains("SC Gast"));
        // After the toggle the title names the overall schedule.
        assertEquals(calendar.getString(R.string.title_activity_overallschedule), calendar.getTitle().toString());
        ((StickyListHeadersListView) calendar.findViewById(R.id.calendar_list)).getWrappedList().performItemClick(null, 0, 0);
        Intent detail = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void afterTheLastGameTheClubCalendarShowsTheResults() {
        // Set before a second startMain, so both this main screen and the calendar built from it
        // load the ended season.
        server.seasonOver = true;
        main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_calendar);
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        waitFor("the calendar", () -> calendar.findViewById(R.id.pager).getVisibility() == View.VISIBLE
                || calendar.findViewById(R.id.connection_warning).getVisibility() == View.VISIBLE);
        // The wait above also stops on the connection warning; this assert tells a failed load
        // apart from a successful one.
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.pager).getVisibility());
        assertTrue(texts(calendar.findViewById(R.id.results_list)).contains("SC Gast"));
    }

    @Test
    public void aTeamsGamesGoIntoTheDeviceCalendarFollowMovesAndGoOutAgain() {
        // Registers DeviceCalendar under the calendar authority, so the app's calendar queries,
        // inserts, updates and deletes reach it.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor("the schedule", () -> main.findViewById(R.id.list_footer_add_calendar) != null);

        main.findViewById(R.id.list_footer_add_calendar).performClick();
        // The first positive button answers a dialog that comes before the calendar picker; the
        // picker then lists the one row that DeviceCalendar returns.
        confirm(DialogInterface.BUTTON_POSITIVE);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Family", picker.getListView().getAdapter().getItem(0));
        // Choosing the first entry in the picker selects the calendar with id 7 and starts the
        // inserts.
        confirm(DialogInterface.BUTTON_POSITIVE);

        waitFor("the events", () -> DeviceCalendar.EVENTS.size() == 4);
        waitFor("the removal offered", () -> main.findViewById(R.id.list_footer_add_calendar_2).getVisibility() == View.VISIBLE);

        // The game in seven days moves to the day after, to a hall that the data does not list
        server.moveGame("L100", "105", SampleClub.day(8, "17:00"));
        // The key joins the league and game number passed to moveGame.
        server.halls.put("L100/105", "A9");
        // The refresh is what carries the server's change into the device calendar.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor("the moved event", () -> DeviceCalendar.EVENTS.values().stream().anyMatch(this::isOnTheEighthDay));
        assertTrue(DeviceCalendar.EVENTS.values().stream().filter(this::isOnTheEighthDay)
                .allMatch(event -> "".equals(event.getAsString(CalendarContract.Events.EVENT_LOCATION))));

        main.findViewById(R.id.list_footer_add_calendar_2).performClick();
        // Confirms the removal dialog that the second footer opens.
        confirm(DialogInterface.BUTTON_POSITIVE);

        // The games that have begun stay: a load unlinks past games
        waitFor("the events removed", () -> DeviceCalendar.EVENTS.size() == 2 && DeviceCalendar.EVENTS.values().stream()
                .allMatch(event -> event.getAsLong(CalendarContract.Events.DTSTART) < System.currentTimeMillis()));
        waitFor("adding offered again", () -> main.findViewById(R.id.list_footer_add_calendar).getVisibility() == View.VISIBLE);
        // Removal leaves no league in the saved list of whole leagues.
        assertEquals(List.of(), Prefs.getStringList(main.getString(R.string.save_calendar_whole_leagues), null));
    }

    private boolean isOnTheEighthDay(ContentValues event) {
        // Converts DTSTART with the JVM's default zone, the same zone that LocalDate.now uses, so
        // both sides of the comparison are local dates.
        long start = event.getAsLong(CalendarContract.Events.DTSTART);
        return java.time.Instant.ofEpochMilli(start).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                .equals(java.time.LocalDate.now().plusDays(8));
    }
}
