/*
 * Checks the toolbar menu of the main screen and the screens it opens, against the stub club
 * server. open() clicks a menu item, checks which activity class the started intent names, and
 * builds that activity from the intent, so each test reaches a running instance of the target
 * screen. Settings tests change a preference through the settings fragment and then start a new
 * main screen or settings screen to see the effect. The ticker rights request is checked twice:
 * once sent and answered, and once with background work held back while its dialog is cancelled
 * and the server stopped.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import de.renritia.AppTestSupport;
import de.renritia.activity.visit.QRCodeActivity;
import de.renritia.activity.visit.VisitGameActivity;
import de.renritia.core.AppState;
import de.renritia.core.Prefs;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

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

    /**
     * Only the component's class name is compared, so a wrong target fails here before anything is
     * built. setup() then runs the activity through to resumed.
     */
    private <T extends Activity> T open(int item, Class<T> screen) {
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theMenuOffersWhatTheSettingsHold() {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Every listed item must be visible. The resource entry name in the failure message tells
        // which one is not.
        for (int item : new int[] { R.id.action_refresh, R.id.action_news, R.id.action_calendar, R.id.action_favorites, R.id.action_other_teams,
                R.id.action_settings, R.id.action_ticketing, R.id.action_sponsors, R.id.action_management, R.id.action_about }) {
            assertTrue(main.getResources().getResourceEntryName(item), menu.findItem(item).isVisible());
        }
        assertEquals("Tickets", menu.findItem(R.id.action_ticketing).getTitle().toString());

        // The ticket item starts an activity whose data is the ticket address.
        shadowOf(main).clickMenuItem(R.id.action_ticketing);
        assertEquals(Uri.parse("https://tickets.tustengern.example"), shadowOf(main).getNextStartedActivity().getData());
        // The favourites item switches the main screen into favourites mode instead of opening a
        // screen.
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        assertTrue(main.isFavoritesMode());
    }

    @Test
    public void aboutShowsTheImprintAndSharesTheApp() {
        AboutActivity about = open(R.id.action_about, AboutActivity.class);
        // Collects the texts of the about container to find the imprint's name and phone entries.
        List<String> shown = texts(about.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains("TuS Tustengern e.V.") && shown.contains("+49 123 456789"));

        shadowOf(about).clickMenuItem(R.id.action_share_app);
        // The share is wrapped in a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("de.tustengern.app"));

        // Device info opens a dialog whose message contains this installation's id.
        shadowOf(about).clickMenuItem(R.id.action_deviceinfo);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(AppState.uuid));
    }

    @Test
    public void theSponsorsAreListedAndOpenTheirLinks() {
        SponsorsActivity sponsors = open(R.id.action_sponsors, SponsorsActivity.class);
        // Opening the sponsor screen alone stores a section count of 1, before any sponsor is
        // clicked.
        assertEquals(1, Prefs.getInt(main.getString(R.string.save_sponsor_section_click_count), 0));
        ListView list = sponsors.findViewById(R.id.sponsors_list);
        assertEquals(2, list.getCount());
        assertTrue(texts(list).contains("Sponsor B"));

        // Position and id 1 select the second of the two sponsors, without a row view.
        list.performItemClick(null, 1, 1);

        assertEquals(Uri.parse("https://www.sponsor-b.example"), shadowOf(sponsors).getNextStartedActivity().getData());
        // The click count is stored under its own key, apart from the section count above, and is
        // now 1 as well.
        assertEquals(1, Prefs.getInt(main.getString(R.string.save_sponsor_click_count), 0));
    }

    @Test
    public void theOtherTeamsAreShownLikeTheClubsTeams() {
        OtherTeamsActivity other = open(R.id.action_other_teams, OtherTeamsActivity.class);

        // Waits for the first other team's league. The club's own league must then be absent, so
        // only other teams are shown.
        waitFor("the other team's table", () -> other.findViewById(R.id.standings_list) != null
                && texts(other.findViewById(R.id.standings_list)).contains("A Youth League"));
        assertFalse(texts(other.findViewById(R.id.standings_list)).contains("Landesliga"));
        Spinner chooser = other.findViewById(R.id.spinner);
        assertEquals(2, chooser.getCount());

        // Of the two teams in the chooser, index 1 is the second, and its league must replace the
        // first in the table.
        chooser.setSelection(1);

        waitFor("the second other team's table", () -> texts(other.findViewById(R.id.standings_list)).contains("B Youth League"));
    }

    @Test
    public void aClubCodeScannedFromTheMenuOpensTheCheckIn() {
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_visit).isVisible());

        shadowOf(main).clickMenuItem(R.id.action_visit);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // Hands the scanner's result back as if the code had been read. The main screen then
        // starts the check-in, where the value after m= in the code (9005) arrives as gameID.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "tustengern://visit?g=G1&l=L100&m=9005&b=B7&t=tok"));

        Intent checkIn = shadowOf(main).getNextStartedActivity();
        assertEquals(VisitGameActivity.ACTION_VISIT, checkIn.getAction());
        assertEquals("9005", checkIn.getStringExtra("gameID"));
    }

    /**
     * Opens settings from the menu and sets a list preference by its key and value resources.
     * Callers then start a new main screen to see the effect.
     */
    private void choose(int key, int value) {
        SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        ((ListPreference) screen.findPreference(settings.getString(key))).setValue(settings.getString(value));
    }

    /**
     * Waits until the standings list holds a row view, then returns the first one found by its id.
     */
    private static View firstStandingsRow(Activity activity) {
        waitFor("the standings", () -> activity.findViewById(R.id.standings_list).findViewById(R.id.row) != null);
        return activity.findViewById(R.id.standings_list).findViewById(R.id.row);
    }

    @Test
    public void theCompactStandingsShowFewerColumnsThanTheClassicOnes() {
        // The layout in effect at start shows the wins column.
        assertEquals(View.VISIBLE, firstStandingsRow(main).findViewById(R.id.wins).getVisibility());

        choose(R.string.pref_key_standings_layout, R.string.pref_entryValue_standings_layout_compact);

        // A new main screen after the change uses the compact layout, which hides wins but keeps
        // scores.
        View compact = firstStandingsRow(startMain().get());
        assertEquals(View.GONE, compact.findViewById(R.id.wins).getVisibility());
        assertEquals(View.VISIBLE, compact.findViewById(R.id.scores).getVisibility());
    }

    /**
     * Reads the toolbar's colour. The cast needs the background to be a plain colour drawable.
     */
    private static int barColour(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void thePlainStyleHasANeutralBarAndTheColouredOneTheClubsColours() {
        // The style in effect at start uses the primary colour for the bar.
        assertEquals(main.getColor(R.color.colorPrimary), barColour(main));

        choose(R.string.pref_key_ui_styles, R.string.pref_entryValue_ui_style_plain);

        assertEquals(main.getColor(R.color.bar_plain), barColour(startMain().get()));
        // The settings screen shows the plain style too. Its title, the toolbar's first child,
        // must be white.
        SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
        Toolbar bar = settings.findViewById(R.id.toolbar);
        TextView title = (TextView) bar.getChildAt(0);
        assertEquals(settings.getString(R.string.menu_settings), title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    /** Opens the ticker rights request from the settings and fills in a name and a team */
    private static DialogFragment requestTickerRights(SettingsActivity settings, PreferenceFragment screen) {
        screen.findPreference(settings.getString(R.string.pref_key_request_liveticker_admin)).getOnPreferenceClickListener()
                .onPreferenceClick(null);
        // Idling lets the dialog fragment be added. It is then taken as the first fragment of the
        // support manager, so another support fragment there would be picked instead.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().getFragments().get(0);
        ((EditText) dialog.getDialog().findViewById(R.id.request_name)).setText("Tina Ticker");
        ((EditText) dialog.getDialog().findViewById(R.id.request_team)).setText("1st Men");
        return dialog;
    }

    @Test
    public void changedNotificationsRegisterAgainAndTickerRightsCanBeRequested() {
        SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        CheckBoxPreference news = (CheckBoxPreference) screen.findPreference(settings.getString(R.string.pref_key_enable_news_notifications));

        // Turning news off must lead to a new push registration with notification_news set to 0.
        news.setChecked(false);

        waitFor("the new registration", () -> server.registrations.containsKey(AppState.uuid)
                && "0".equals(server.registrations.get(AppState.uuid).get("notification_news")));

        AlertDialog request = (AlertDialog) requestTickerRights(settings, screen).getDialog();
        // Sends the request. The preference summary must change to the pending status, and the
        // server must hold name and team joined by a bar.
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the request's status", () -> settings.getString(R.string.pref_admin_status_pending).equals(String.valueOf(
                screen.findPreference(settings.getString(R.string.pref_key_request_liveticker_admin)).getSummary())));
        assertEquals("Tina Ticker|1st Men", server.adminRequests.get(AppState.uuid));
    }

    @Test
    public void aTickerRightsRequestThatFailsAfterTheDialogWasLeftShowsNothing() {
        SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        DialogFragment dialog = requestTickerRights(settings, screen);
        AlertDialog request = (AlertDialog) dialog.getDialog();
        // Holds background work on a latch so the cancel and the server stop happen while the
        // request waits. The finally block releases the latch even when a step throws.
        CountDownLatch network = AppTestSupport.holdBackgroundWork();
        try {
            request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Tapped outside while the request is under way, and then it fails
            request.cancel();
            // Idling lets the cancel take effect before the request is let go.
            shadowOf(Looper.getMainLooper()).idle();
            // With the server gone, the held request fails once released.
            server.stop();
        } finally {
            network.countDown();
        }
        // Waits for the held work to end, so its failure has been handled before the check.
        AppTestSupport.finishBackgroundWork();

        // The fragment must not be added again after the failure.
        assertFalse(dialog.isAdded());
    }
}
