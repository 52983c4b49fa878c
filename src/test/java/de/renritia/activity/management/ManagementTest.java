/*
 * Tests the club management screen, opened from the main menu, against a stub club server with a
 * 1000dp screen height. setUp clicks the management menu entry and builds the screen from the
 * intent the main screen recorded. open does the same for a section button, asserting the target
 * class first. contactTheFirstChoice picks the contact menu entry, takes the first choice of the
 * dialog and returns the data Uri of the activity that choice starts, such as a tel: or mailto:
 * address.
 */
package de.renritia.activity.management;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.renritia.AppTestSupport;
import de.renritia.activity.MainActivity;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ManagementTest {

    private ClubServer server;
    private ManagementActivity management;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_management);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building from the recorded intent passes on whatever the main screen put into it.
        management = Robolectric.buildActivity(ManagementActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends Activity> T open(int button, Class<T> screen) {
        // Each section button records its own activity start; nothing is launched, so the
        // management screen stays the one searched.
        management.findViewById(button).performClick();
        Intent intent = shadowOf(management).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Chooses Contact and the dialog's first entry; gives what the contact opens */
    private static Uri contactTheFirstChoice(Activity staff) {
        shadowOf(staff).clickMenuItem(R.id.action_contact);
        // The contact dialog must be the newest dialog when its first entry is chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started activity may come from work posted by the dialog click; idling runs it, so
        // getNextStartedActivity finds it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(staff).getNextStartedActivity().getData();
    }

    @Test
    public void theOverviewShowsTheClubsNoticesAndItsFourSections() {
        List<String> shown = texts(management.findViewById(R.id.container));

        // One assertion per label, so a failure names the missing section along with all texts
        // shown.
        for (String text : new String[] { "Board", "Extended board", "Referees", "Gyms" }) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The founding line must contain both "Founded" and the year 1920 in a single text.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("Founded") && text.contains("1920")));
        // The section icon is checked at once, while the club's image is waited for because it can
        // arrive later.
        assertTrue(((android.widget.ImageView) management.findViewById(R.id.squad_button1_icon)).getDrawable() != null);
        waitFor("the club's image", () -> ((android.widget.ImageView) management.findViewById(R.id.squad_image)).getDrawable() != null);
    }

    @Test
    public void aBoardMemberCanBeCalled() {
        SquadManagersActivity board = open(R.id.squad_button1, SquadManagersActivity.class);
        // The board screen's title is expected to be the section name "Board".
        assertEquals("Board", board.getTitle().toString());
        waitFor("the member", () -> texts(board.findViewById(R.id.pager)).contains("Anna Vorstand"));

        // The first contact choice of the board member dials "+49 123 1".
        assertEquals(Uri.parse("tel:+49 123 1"), contactTheFirstChoice(board));
    }

    @Test
    public void theExtendedBoardAndTheRefereesArePaged() {
        SquadManagersExtendedActivity extended = open(R.id.squad_button2, SquadManagersExtendedActivity.class);
        waitFor("the member", () -> texts(extended.findViewById(R.id.pager)).contains("Bernd Kasse"));

        // open clicks on the management screen again, so the second section is opened from there
        // and not from the first one.
        SquadRefereesActivity referees = open(R.id.squad_button3, SquadRefereesActivity.class);
        waitFor("the referee", () -> texts(referees.findViewById(R.id.pager)).contains("Rita Pfiff"));
    }

    @Test
    public void aRefereeCanBeMailed() {
        SquadRefereesActivity referees = open(R.id.squad_button3, SquadRefereesActivity.class);
        waitFor("the referee", () -> texts(referees.findViewById(R.id.pager)).contains("Rita Pfiff"));

        // For a referee the first contact choice is an email address, given as a mailto: Uri.
        assertEquals(Uri.parse("mailto:rita@tustengern.example"), contactTheFirstChoice(referees));
    }

    @Test
    public void aGymLeadsToTheNavigationChooser() {
        SquadGymsActivity gyms = open(R.id.squad_button4, SquadGymsActivity.class);
        waitFor("the gym", () -> texts(gyms.findViewById(R.id.pager)).contains("Sporthalle Tustengern"));

        // Tapping the gym's address row is expected to show a dialog for choosing a navigation
        // app.
        gyms.findViewById(R.id.squad_gym_address_row).performClick();

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gyms.getString(R.string.dialog_choose_navigation_app), shadowOf(chooser).getTitle().toString());
        // The chooser is expected to list two navigation apps.
        assertEquals(2, chooser.getListView().getCount());
    }
}
