/*
 * Tests preregistering visitors for the game seven days ahead, against a stub server whose
 * bookings("L100", "9005") gives one list of names per booking. openVisit taps the game number row
 * on the detail screen and builds a new visit screen from the recorded intent. preregister fills
 * the form, adds each further person through a dialog, ticks privacy and hygiene once and saves.
 * confirm idles, presses the newest dialog's positive button and idles again. booked treats a
 * shown registration id as a stored booking, and the QR tests hand scan results to
 * QRCodeActivity.handleActivityResult directly.
 */
package de.renritia.activity.visit;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.tapRow;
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
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.renritia.AppTestSupport;
import de.renritia.AppUtils;
import de.renritia.activity.DetailActivity;
import de.renritia.core.AppState;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class VisitGameTest {

    private ClubServer server;
    private DetailActivity detail;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // The game in seven days, open for registration
        detail = tapRow(startMain().get(), 2, R.id.schedule_list, 2, DetailActivity.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VisitGameActivity openVisit() {
        detail.findViewById(R.id.detail_gameNoRow).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Each call builds a new visit screen, so a later call reads whatever booking was stored.
        return Robolectric.buildActivity(VisitGameActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Idling first makes the dialog exist; idling after the click runs the work the
        // confirmation posts.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fill(Activity visit, int id, String text) {
        ((EditText) visit.findViewById(id)).setText(text);
    }

    /** Fills the form, with more persons, accepts the policies and sends it */
    private static void preregister(VisitGameActivity visit, String name, String... more) {
        fill(visit, R.id.name, name);
        fill(visit, R.id.street, "Hauptstr. 5");
        fill(visit, R.id.zip, "12345");
        fill(visit, R.id.city, "Tustengern");
        fill(visit, R.id.phone, "0123 456");
        // Each extra name goes through its own add-person dialog; the name field is looked up in
        // the dialog, although it shares the id of the form's name field.
        for (String person : more) {
            visit.findViewById(R.id.add_person).performClick();
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.name)).setText(person);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Both toggles flip their state, so they run only while privacy is unticked; a second
        // preregister on the same screen leaves them as they are.
        if (!((CompoundButton) visit.findViewById(R.id.privacy)).isChecked()) {
            visit.togglePrivacy(null);
            visit.toggleHygiene(null);
        }
        // The save menu entry checks the form and sends the booking.
        shadowOf(visit).clickMenuItem(R.id.action_save);
    }

    private static boolean booked(VisitGameActivity visit) {
        return visit.findViewById(R.id.reg_id) != null && visit.findViewById(R.id.reg_id).isShown();
    }

    @Test
    public void aPreregistrationWithAnotherPersonIsBookedAndShown() {
        VisitGameActivity visit = openVisit();
        // The empty name brings the missing-fields toast, but Udo Gast stays in the form as an
        // added person.
        preregister(visit, "", "Udo Gast");
        assertEquals(visit.getString(R.string.contact_data_missing_fields), ShadowToast.getTextOfLatestToast());

        // No person is added this time, yet the booking holds both names because Udo Gast stayed
        // from the refused attempt.
        preregister(visit, "Eva Fan");

        waitFor("the booking", () -> booked(visit));
        // One booking, with the names in the order entered.
        assertEquals(List.of(Arrays.asList("Eva Fan", "Udo Gast")), server.bookings("L100", "9005"));
        List<String> shown = texts(visit.findViewById(R.id.container));
        // Seats follow that order: Eva Fan gets A1, Udo Gast A2.
        assertTrue(shown.toString(), shown.contains("Eva Fan (seat A1)") && shown.contains("Udo Gast (seat A2)"));
        // Reopening the game shows the stored booking
        assertTrue(booked(openVisit()));
    }

    @Test
    public void theBookingIsManagedFromItsScreen() {
        VisitGameActivity visit = openVisit();
        preregister(visit, "Eva Fan", "Udo Gast");
        waitFor("the booking", () -> booked(visit));

        // The row of the other person shows the seat; removing it sends the reduced booking
        visit.findViewById(R.id.contact_data_additional_row_delete).performClick();
        // Confirms removal of the added person's row; the booking is sent again with only Eva Fan.
        confirm();
        // The success text for one person is expected after the reduced booking.
        waitFor("the reduced booking", () -> texts(visit.findViewById(R.id.container)).contains(visit.getString(R.string.visit_game_success_person_count_preregister_1)));
        assertEquals(List.of(List.of("Eva Fan")), server.bookings("L100", "9005"));

        // The delete menu entry cancels the whole booking once confirmed, leaving the server with
        // no booking for the game.
        shadowOf(visit).clickMenuItem(R.id.action_delete);
        confirm();
        waitFor("the cancellation", () -> server.bookings("L100", "9005").isEmpty());
    }

    @Test
    public void aPersonBookedTwiceOrAFullGameIsRefused() {
        VisitGameActivity visit = openVisit();
        // Three persons are booked so that fewer seats are left for the second client below.
        preregister(visit, "Eva Fan", "Udo Gast", "Ida Gast");
        waitFor("the booking", () -> booked(visit));

        // Another device: another client without the booking
        AppState.uuid = "another-visitor";
        // With a different uuid and the locally stored contact for the game deleted, the next
        // visit screen acts as a new client without a booking.
        AppUtils.deleteContactForGame("L100", "9005");
        VisitGameActivity other = openVisit();
        // The lower-case spelling of an already booked name is still expected to bring the
        // duplicate dialog.
        preregister(other, "Otto Neu", "udo gast");
        waitFor("the duplicate dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && other.getString(R.string.visit_game_duplicate_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        // Closes the duplicate dialog before the form is changed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Without the booked person, but more persons than seats are left
        other.findViewById(R.id.contact_data_additional_row_delete).performClick();
        // Confirms removal of the only added row, the duplicate person.
        confirm();
        // Otto Neu plus three more makes four persons, more than the seats left, so the limit
        // dialog is expected.
        preregister(other, "Otto Neu", "Paul Neu", "Rita Neu", "Sven Neu");
        waitFor("the limit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && other.getString(R.string.visit_game_limit_reached_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Neither refused attempt adds a booking; only the first client's remains.
        assertEquals(1, server.bookings("L100", "9005").size());
    }

    @Test
    public void aScannedClubCodeChecksTheBookingIn() {
        VisitGameActivity visit = openVisit();
        preregister(visit, "Eva Fan");
        waitFor("the booking", () -> booked(visit));

        // Hands over a scan result as the scanner would return it; the club code with its g, l, m,
        // b and t parameters makes the detail screen start a check-in on the visit screen.
        QRCodeActivity.handleActivityResult(detail, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "tustengern://visit?g=G1&l=L100&m=9005&b=B7&t=tok"));
        Intent checkIn = shadowOf(detail).getNextStartedActivity();
        VisitGameActivity atTheDoor = Robolectric.buildActivity(VisitGameActivity.class, checkIn).setup().get();
        // Confirming at the door marks the booking as checked in, which the server shows as an
        // extra "*" entry.
        atTheDoor.findViewById(R.id.confirm_row).performClick();

        waitFor("the check-in", () -> server.bookings("L100", "9005").equals(List.of(List.of("Eva Fan", "*"))));
    }

    @Test
    public void aForeignCodeIsRefused() {
        // A code outside the app's own scheme returns false, shows the invalid-code toast and
        // starts no screen.
        assertFalse(QRCodeActivity.handleActivityResult(detail, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://example.org/ticket/1")));

        assertEquals(detail.getString(R.string.visit_game_qrcode_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }
}
