/*
 * Exercises the game detail screen opened from the main screen's lists. It covers the facts and
 * share text of a result, the web links, picking a navigation app (including across a rotation),
 * adding an upcoming game to the device calendar and removing it, the goalscorers list, the rows
 * that lead to the ticker and the visit screen, and starting with no game. Each case gets a fresh
 * ClubServer and main screen in setUp. tapRow switches the pager tab, taps a row, checks which
 * activity was started and builds it from that intent, so fixed tab and row positions decide which
 * sample game opens.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.tapRow;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import de.renritia.AppTestSupport;
import de.renritia.DeviceCalendar;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private ClubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        main = startMain().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The result of 14 days ago, with goalscorers */
    private DetailActivity openResult() {
        // Tab 1 holds the results list; the position counts rows of the wrapped list.
        return tapRow(main, 1, R.id.results_list, 1, DetailActivity.class).get();
    }

    /** The game in seven days */
    private DetailActivity openUpcoming() {
        // Tab 2 holds the schedule list, read at the same kind of wrapped-list position.
        return tapRow(main, 2, R.id.schedule_list, 2, DetailActivity.class).get();
    }

    @Test
    public void aResultShowsTheGamesFacts() {
        DetailActivity detail = openResult();

        List<String> facts = texts(detail.findViewById(android.R.id.content));
        // Checked with contains rather than equals, so a fact may sit inside a longer text such as
        // a label followed by its value.
        for (String fact : new String[] { "Landesliga", "101", "18:00", "SC Gast", "30:25", "15:12", "2:0", "Hauptstr. 1", "not assigned", "Timekeeper Team" }) {
            assertTrue(fact + " in " + facts, facts.stream().anyMatch(text -> text.contains(fact)));
        }
    }

    @Test
    public void shareOffersTheGamesTitleAndDetails() {
        DetailActivity detail = openResult();

        shadowOf(detail).clickMenuItem(R.id.action_share);

        // Share goes through a chooser, so the intent carrying subject and text is the one in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("SC Gast"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("30:25"));
    }

    @Test
    public void webLinksOpenTheGameAndTheVenue() {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        waitFor("the second team", () -> texts(main.findViewById(R.id.standings_list)).contains("Oberliga Women"));
        DetailActivity detail = tapRow(main, 1, R.id.results_list, 0, DetailActivity.class).get();

        shadowOf(detail).clickMenuItem(R.id.action_www_show_game);
        // The game link is asserted exactly, while the hall link is checked only as a prefix, so
        // any text after the hall id is allowed.
        assertEquals(Uri.parse("https://www.sis-handball.de/game/200201"), shadowOf(detail).getNextStartedActivity().getData());
        shadowOf(detail).clickMenuItem(R.id.action_www_show_address);
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("https://www.sis-handball.de/hall/A1"));
    }

    /**
     * Taps the address row, picks the first app in the dialog's list, and closes the dialog with
     * the given button. Idling before and after the clicks lets the dialog appear and lets its
     * click handler finish.
     */
    private void chooseNavigationApp(DetailActivity detail, int button) {
        detail.findViewById(R.id.detail_addressRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNavigationAppPickedBeforeARotationIsTheOneStarted() {
        ActivityController<DetailActivity> controller = tapRow(main, 1, R.id.results_list, 1, DetailActivity.class);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.navigon";
        app.activityInfo.name = "Navigon";
        // Makes this action resolve to an installed activity before the dialog is built, so the
        // dialog can offer it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.navigon.START_PUBLIC"), app);
        controller.get().findViewById(R.id.detail_addressRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is picked before the rotation, but the positive button is pressed only after
        // recreate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // recreate destroys and rebuilds the activity, so the pick must survive through saved
        // state for the started intent to carry that action.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        // Reads from controller.get(), the activity instance created by recreate, not from the one
        // that was destroyed.
        assertEquals("android.intent.action.navigon.START_PUBLIC", shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void theAddressStartsTheChosenNavigationAppOrSaysNoneIsInstalled() {
        DetailActivity detail = openResult();

        // Nothing resolves the navigation intent yet, so the positive button only shows the toast.
        chooseNavigationApp(detail, DialogInterface.BUTTON_POSITIVE);
        assertEquals(detail.getString(R.string.dialog_navigation_software_not_installed), ShadowToast.getTextOfLatestToast());

        // Registered with the same data the app builds from the address, so the package manager
        // matches the app's intent to this activity.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=Hauptstr. 1,12345, Germany"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.navigation";
        app.activityInfo.name = "Navigation";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(navigation, app);
        // After the neutral button, the address row's next tap navigates without the dialog, as
        // checked below.
        chooseNavigationApp(detail, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(navigation.getData(), shadowOf(detail).getNextStartedActivity().getData());

        // The choice is kept: the next tap navigates at once
        detail.findViewById(R.id.detail_addressRow).performClick();
        assertEquals(navigation.getData(), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void anUpcomingGameGoesIntoTheDeviceCalendarAndOutAgain() {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        DetailActivity detail = openUpcoming();

        shadowOf(detail).clickMenuItem(R.id.action_add_to_calendar);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Family", picker.getListView().getAdapter().getItem(0));
        // Positive with the first entry selected picks the calendar whose row id is 7.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One game gives one event, and its CALENDAR_ID is the id from DeviceCalendar's calendar
        // row.
        assertEquals(1, DeviceCalendar.EVENTS.size());
        assertEquals(7, (int) DeviceCalendar.EVENTS.values().iterator().next().getAsInteger(CalendarContract.Events.CALENDAR_ID));
        assertTrue(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove_from_calendar).isVisible());

        shadowOf(detail).clickMenuItem(R.id.action_remove_from_calendar);

        // There is no dialog and no idling between the click and this check, so the delete happens
        // inside the menu handler itself.
        assertTrue(DeviceCalendar.EVENTS.isEmpty());
        assertFalse(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove_from_calendar).isVisible());
    }

    @Test
    public void theGoalscorersOfAResultListOneHeaderPerTeam() {
        DetailActivity detail = openResult();

        shadowOf(detail).clickMenuItem(R.id.action_goalscorers);

        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The goalscorers screen is built from the intent that the menu click recorded.
        GoalscorersActivity scorers = Robolectric.buildActivity(GoalscorersActivity.class, intent).setup().get();
        List<String> rows = texts(scorers.findViewById(R.id.goalscorers_list));
        assertTrue(rows.toString(), rows.contains("Max Mustermann") && rows.contains("Gustav Gast"));
        // Both team names appear, one as the header of each team's section.
        assertTrue(rows.toString(), rows.contains("TuS Tustengern") && rows.contains("SC Gast"));
        // Each team's header shows the captions, not its first player
        assertTrue(rows.toString(), rows.contains(scorers.getString(R.string.goalscorers_name)));
    }

    @Test
    public void theRowsLeadToTheTickerTheVisitAndTheResult() {
        DetailActivity detail = openUpcoming();

        detail.findViewById(R.id.detail_scoreRow).performClick();
        assertEquals(LiveTickerActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The game number row leads to the visit screen, just as the score row above leads to the
        // ticker.
        detail.findViewById(R.id.detail_gameNoRow).performClick();
        assertEquals(de.renritia.activity.visit.VisitGameActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAGameTheScreenSaysSoAndSurvivesResuming() {
        // Built without extras, so the screen has no game to show. setup runs create, start and
        // resume, so reaching the next line shows none of them threw.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();

        // The missing game is reported as the info_app_problem toast, and the toolbar is still set
        // up.
        assertEquals(detail.getString(R.string.info_app_problem), ShadowToast.getTextOfLatestToast());
        assertNotNull(detail.findViewById(R.id.toolbar));
    }
}
