/*
 * Visitor registration for one game. With ACTION_PREREGISTER and <package>.game it preregisters
 * for that game; with ACTION_VISIT and the ids of a scanned club code it checks the visitor in.
 * A stored booking shows as VisitGameSuccessFragment, otherwise the form (VisitGameFragment).
 * The layouts' onClick handlers are forwarded to the fragment shown.
 */
package de.renritia.activity.visit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.renritia.AppUtils;
import de.renritia.activity.ToolbarActivity;
import de.renritia.model.ContactData;
import de.renritia.model.Game;
import de.renritia.model.Reservation;
import de.tustengern.app.R;

public class VisitGameActivity extends ToolbarActivity {

	public static final String ACTION_PREREGISTER = "ACTION_PREREGISTER";
	public static final String ACTION_VISIT = "ACTION_VISIT";

	private static final int QR_REQUEST_CODE = 3;

	/**
	 * Filled by readIntent and passed into every fragment built here, so the shown fragment always
	 * gets the same ids and labels as the activity.
	 */
	private String action, groupId, leagueId, gameId, blockId, token, homeTeam, guestTeam, date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_game);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.visit_game_title);
		readIntent(getIntent());
		// After recreation the fragment manager restores the fragment in the container, so a new
		// one is only placed on first creation; the fields are still read above so the handlers
		// and showVisitFragment have the ids.
		if (savedInstanceState == null) {
			// The booking is looked up by the league and game ids that readIntent has just set; if
			// none is stored, the form opens with no contact data given.
			restartRegistration(getIntent(), AppUtils.loadContactForGame(leagueId, gameId), null);
		}
	}

	private void readIntent(Intent intent) {
		// A game extra takes precedence over the intent's action, so such a launch always
		// preregisters; the block id and token are still read from the extras further down.
		Game game = (Game) intent.getSerializableExtra(getPackageName() + ".game");
		if (game != null) {
			// The action passed to the fragments is a lowercase word, not the ACTION_ constant of
			// the intent.
			action = "preregister";
			groupId = game.group.groupID;
			leagueId = game.league.leagueID;
			gameId = game.gameID;
			homeTeam = game.homeTeam.name;
			guestTeam = game.guestTeam.name;
			date = game.date + " " + game.time;
		} else {
			// Any action other than ACTION_VISIT, including none, is treated as preregistration.
			action = ACTION_VISIT.equals(intent.getAction()) ? "visit" : "preregister";
			groupId = intent.getStringExtra(QRCodeActivity.EXTRA_GROUP);
			leagueId = intent.getStringExtra(QRCodeActivity.EXTRA_LEAGUE);
			gameId = intent.getStringExtra(QRCodeActivity.EXTRA_GAME);
			homeTeam = intent.getStringExtra(QRCodeActivity.EXTRA_HOME_TEAM);
			guestTeam = intent.getStringExtra(QRCodeActivity.EXTRA_GUEST_TEAM);
			date = intent.getStringExtra(QRCodeActivity.EXTRA_DATE);
		}
		// Both are read in either branch and are null unless the intent came from a scanned club
		// code.
		blockId = intent.getStringExtra(QRCodeActivity.EXTRA_BLOCK);
		token = intent.getStringExtra(QRCodeActivity.EXTRA_TOKEN);
	}

	/**
	 * Shows the stored booking, or the registration form with the given contact data when there is
	 * none.
	 */
	public void restartRegistration(Intent intent, Reservation reservation, ContactData initialContactData) {
		// The intent is read again because it may differ from the one that created the activity.
		readIntent(intent);
		Fragment fragment = reservation != null
				? VisitGameSuccessFragment.newInstance(action, groupId, leagueId, gameId, blockId, token, homeTeam, guestTeam, date, reservation)
				: VisitGameFragment.newInstance(action, groupId, leagueId, gameId, blockId, token, homeTeam, guestTeam, date, initialContactData);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	/**
	 * The success screen gets the action stored with the booking rather than this activity's own
	 * action.
	 */
	public void showVisitFragment(Reservation reservation) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, VisitGameSuccessFragment.newInstance(reservation.action, groupId, leagueId, gameId, blockId, token, homeTeam, guestTeam, date, reservation))
				.commit();
	}

	public void showQrCode() {
		startActivityForResult(new Intent(this, QRCodeActivity.class), QR_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == QR_REQUEST_CODE) {
			// A valid code starts another VisitGameActivity for the scanned game, and this one
			// stays behind it; the returned flag is not used here.
			QRCodeActivity.handleActivityResult(this, resultCode, data);
		}
	}

	private Fragment currentFragment() {
		// Each click handler below casts the fragment found here to one fragment type, so it may
		// only fire while that fragment is in the container.
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	public void togglePrivacy(View view) {
		((VisitGameFragment) currentFragment()).togglePrivacy();
	}

	public void toggleHygiene(View view) {
		((VisitGameFragment) currentFragment()).toggleHygiene();
	}

	public void showPersonPicker(View view) {
		((VisitGameFragment) currentFragment()).showPersonPicker();
	}

	public void OnClickRemovePerson(View view) {
		Fragment fragment = currentFragment();
		// This button can be pressed on either screen, so the fragment's type decides the target;
		// anything that is not the form is taken to be the success screen.
		if (fragment instanceof VisitGameFragment) {
			((VisitGameFragment) fragment).OnClickRemovePerson(view);
		} else {
			((VisitGameSuccessFragment) fragment).OnClickRemovePerson(view);
		}
	}

	public void confirmVisit(View view) {
		((VisitGameSuccessFragment) currentFragment()).confirmVisit();
	}

	public void showSeatsInfo(View view) {
		((VisitGameSuccessFragment) currentFragment()).showSeatsInfo();
	}
}
