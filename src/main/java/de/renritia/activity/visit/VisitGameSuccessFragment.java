/*
 * Shows the result of a visit registration or preregistration for one game, and lets the user
 * confirm the visit, cancel the preregistration, remove an additional person or look at the seats.
 * The values stored by newInstance are read once in onCreate. bindViews then draws the held
 * Reservation, and it runs again whenever a request result replaces that Reservation. Every
 * network action goes through one ContactDataTask kept in requestTask, which blocks a second
 * request until a GameEventListener callback clears it. Each callback hides the loading screen
 * first, then updates the stored contact data, the view or the hosting VisitGameActivity.
 */
package de.renritia.activity.visit;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.core.DataCache;
import de.renritia.core.Settings;
import de.renritia.liveticker.ContactDataTask;
import de.renritia.liveticker.GameEventListener;
import de.renritia.model.ContactData;
import de.renritia.model.Group;
import de.renritia.model.Reservation;
import de.tustengern.app.R;

public class VisitGameSuccessFragment extends BaseFragment implements GameEventListener {

	private String leagueId;
	private String gameId;
	private String blockId;
	private String token;
	private String groupId;
	/**
	 * The action this screen was opened for. Compared with "visit", it decides whether the confirm
	 * row replaces the subtitle and whether confirmVisit does anything. sendRegistration also
	 * sends it as the request action.
	 */
	private String newAction;
	private String homeTeam, guestTeam, date;
	/**
	 * The reservation being shown. Successful "preregister" and "visit" answers replace it. Its
	 * action field set to "preregister" selects the temporary look and enables the delete and QR
	 * code menu items.
	 */
	private Reservation registration;

	/**
	 * Null until onCreateOptionsMenu runs. It is kept so that updateMenuItems can run again after
	 * a visit is confirmed.
	 */
	private Menu menu;
	/**
	 * Non-null while a request is running. Every sender returns early while it is set, and every
	 * listener callback sets it back to null.
	 */
	private ContactDataTask requestTask;

	/**
	 * Everything goes into the arguments bundle so the values survive fragment recreation. The
	 * keys must match those read in onCreate, because Bundle.getString returns null for a key that
	 * was never put.
	 */
	public static VisitGameSuccessFragment newInstance(String action, String groupId, String leagueId, String gameId, String blockId, String token, String homeTeam, String guestTeam, String date, Reservation contactData) {
		VisitGameSuccessFragment fragment = create(VisitGameSuccessFragment.class,
				R.layout.fragment_visit_game_success,
				R.menu.visit_game_success);

		fragment.getArguments().putString("newAction", action);
		fragment.getArguments().putString("groupID", groupId);
		fragment.getArguments().putString("leagueID", leagueId);
		fragment.getArguments().putString("gameID", gameId);
		fragment.getArguments().putString("blockID", blockId);
		fragment.getArguments().putString("token", token);
		fragment.getArguments().putString("homeTeam", homeTeam);
		fragment.getArguments().putString("guestTeam", guestTeam);
		fragment.getArguments().putString("date", date);
		fragment.getArguments().putSerializable("contactDataRegistration", contactData);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.newAction = getArguments().getString("newAction");
		this.groupId = getArguments().getString("groupID");
		this.leagueId = getArguments().getString("leagueID");
		this.gameId = getArguments().getString("gameID");
		this.blockId = getArguments().getString("blockID");
		this.token = getArguments().getString("token");
		this.homeTeam = getArguments().getString("homeTeam");
		this.guestTeam = getArguments().getString("guestTeam");
		this.date = getArguments().getString("date");
		// bindViews, updateMenuItems and the menu handlers read registration.action and
		// registration.contactData without a null check, so a non-null Reservation has to be
		// passed in.
		this.registration = (Reservation) getArguments().getSerializable("contactDataRegistration");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Fills the inflated layout before it is returned. The same method is called again on an
		// existing view after a successful request.
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		// The look is chosen from the reservation's own action, not from newAction. A confirmed
		// visit therefore shows the done state even on a screen opened for another action.
		boolean isPreRegistration = registration.action.equals("preregister");

		ImageView image = (ImageView) view.findViewById(R.id.visit_game_success_image);
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		View confirmRow = view.findViewById(R.id.confirm_row);

		if (isPreRegistration) {

			image.setImageResource(R.drawable.ic_temporary_black_128dp);
			ColorStateList colorState = ColorStateList.valueOf(ContextCompat.getColor(Application.getInstance(), android.R.color.holo_orange_dark));
			ImageViewCompat.setImageTintList(image, colorState);

			// This is a preregistration on a screen opened to confirm a visit. The confirm row
			// replaces the subtitle, and its text changes when the contact data has additional
			// persons.
			if (newAction.equals("visit")) {
				confirmRow.setVisibility(View.VISIBLE);
				subtitle.setVisibility(View.GONE);

				TextView confirmText = (TextView) view.findViewById(R.id.confirm_text);
				String textResourceId = (registration.contactData.additionalPersons.size() > 0) ? getString(R.string.visit_game_success_confirm_text_additional_persons) : getString(R.string.visit_game_success_confirm_text);
				confirmText.setText(Html.fromHtml(textResourceId));
			} else {
				confirmRow.setVisibility(View.GONE);
				subtitle.setVisibility(View.VISIBLE);

				String expirationString;
				// The sign of expiration picks the message. For example, -3 gives the _p text
				// formatted with 3, 5 gives the _a text with 5, 0 gives the _0 text, and null
				// gives the _null text. The chosen string is then placed into the preregister
				// subtitle.
				if (registration.expiration != null) {
					if (registration.expiration.intValue() < 0) {
						expirationString = String.format(getString(R.string.visit_game_success_preregister_expiration_p), Math.abs(registration.expiration.intValue()));
					} else if (registration.expiration.intValue() > 0) {
						expirationString = String.format(getString(R.string.visit_game_success_preregister_expiration_a), registration.expiration);
					} else {
						expirationString = getString(R.string.visit_game_success_preregister_expiration_0);
					}
				} else {
					expirationString = getString(R.string.visit_game_success_preregister_expiration_null);
				}
				subtitle.setText(Html.fromHtml(String.format(getString(R.string.visit_game_success_subtitle_preregister), expirationString)));
			}
		} else {
			// A reservation that is not a preregistration gets the green done icon, a fixed
			// subtitle and no confirm row.
			confirmRow.setVisibility(View.GONE);
			subtitle.setVisibility(View.VISIBLE);

			image.setImageResource(R.drawable.ic_done_black_128dp);
			ColorStateList colorState = ColorStateList.valueOf(ContextCompat.getColor(Application.getInstance(), android.R.color.holo_green_dark));
			ImageViewCompat.setImageTintList(image, colorState);

			subtitle.setText(R.string.visit_game_success_subtitle_visit);
		}

		View emailRow = view.findViewById(R.id.email_row);
		// The email row is visible only while the settings require an email from visitors.
		emailRow.setVisibility(Settings.getInstance().visitors_require_email ? View.VISIBLE : View.GONE);

		// show persons count
		TextView personCount = (TextView) view.findViewById(R.id.person_count);
		// More than one person uses the plural string formatted with the count, otherwise the
		// singular one. Each has a preregister and a visit variant.
		if (registration.contactData.countPersons() > 1) {
			personCount.setText(String.format(getString(
					(isPreRegistration ? R.string.visit_game_success_person_count_preregister_n : R.string.visit_game_success_person_count_visit_n)),
					registration.contactData.countPersons()));
		} else {
			personCount.setText((isPreRegistration ? R.string.visit_game_success_person_count_preregister_1 : R.string.visit_game_success_person_count_visit_1));
		}

		// show seats
		View seatsRow = view.findViewById(R.id.seats_row);
		TextView seats = (TextView) view.findViewById(R.id.seats);
		// The seats row is hidden when there are no seats. Seats {"A1","A2"} are joined to "A1,
		// A2" and placed into the plural text. A single seat uses the singular text.
		if (registration.seats.length > 0) {
			seatsRow.setVisibility(View.VISIBLE);
			String txt = (registration.seats.length > 1) ? getString(R.string.visit_game_success_seats_n) : getString(R.string.visit_game_success_seats_1);
			seats.setText(String.format(txt, TextUtils.join(", ", registration.seats)));
		} else {
			seatsRow.setVisibility(View.GONE);
		}

		// The group may be missing from the cache, in which case the team name stays empty.
		Group group = DataCache.getInstance().getGroup(groupId);
		TextView teamName = (TextView) view.findViewById(R.id.teamName);
		teamName.setText(group != null ? group.teamName : "");

		TextView meeting = (TextView) view.findViewById(R.id.meeting);
		meeting.setText(String.format(getString(R.string.visit_game_success_meeting_placeholder), homeTeam, guestTeam));

		TextView dateText = (TextView) view.findViewById(R.id.date);
		dateText.setText(date);

		TextView regIdText = (TextView) view.findViewById(R.id.reg_id);
		regIdText.setText(String.valueOf(registration.bookingId));

		TextView nameText = (TextView) view.findViewById(R.id.name);
		// The main contact is shown with seats[0]. The additional persons take the later seats in
		// fillAdditionalPersons.
		nameText.setText(registration.seats.length > 0 ? String.format(getString(R.string.visit_game_success_contact_data_name_with_seat), registration.contactData.name, registration.seats[0]) : registration.contactData.name);

		TextView streetText = (TextView) view.findViewById(R.id.street);
		streetText.setText(registration.contactData.street);

		TextView zipCityText = (TextView) view.findViewById(R.id.zipCity);
		// Zip code and city are joined with a single space.
		zipCityText.setText(registration.contactData.zip + " " + registration.contactData.city);

		TextView phoneText = (TextView) view.findViewById(R.id.phone);
		phoneText.setText(registration.contactData.phone);

		TextView emailText = (TextView) view.findViewById(R.id.email);
		emailText.setText(registration.contactData.email);

		fillAdditionalPersons(view);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
		updateMenuItems();
	}

	private void updateMenuItems() {
		// Called before the menu exists, this does nothing. The items are set once
		// onCreateOptionsMenu runs.
		if (this.menu == null)
			return;
		// Delete and QR code are offered only while the reservation is a preregistration, so they
		// disappear after a visit is confirmed.
		this.menu.findItem(R.id.action_delete).setVisible(registration.action.equals("preregister"));
		this.menu.findItem(R.id.action_qrcode).setVisible(registration.action.equals("preregister"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				// registration.action should be "preregister"
				if (!registration.action.equals("preregister"))
					return false;
				// Returns unhandled while another request is still running.
				if (this.requestTask != null)
					return false;
				// Only the yes button has a listener, and it leads to onDeleteConfirmed and from
				// there to a "preregister_delete" request.
				AppUtils.showDialogFromResId(getActivity(), R.string.visit_game_success_delete_title, R.string.visit_game_success_delete_message,
						R.string.dialog_yes, (d, k) -> onDeleteConfirmed(d, k), R.string.dialog_no, null, 0, null, true, null);
				return true;
			case R.id.action_qrcode: {
				// registration.action should be "preregister"
				if (!registration.action.equals("preregister"))
					return false;
				if (getActivity() == null)
					return false;
				((VisitGameActivity) getActivity()).showQrCode();
				// break rather than return true, so the call to super.onOptionsItemSelected below
				// decides the result after the QR code is shown.
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void onDeleteConfirmed(DialogInterface dialoginterface, int i) {
		// The current contact data is sent unchanged. The action alone asks for the deletion.
		sendRegistrationRequest("preregister_delete", registration.contactData);
	}

	/**
	 * Acts only for a preregistration on a screen opened to confirm a visit. A lone person is sent
	 * at once. Otherwise every name is listed for confirmation first.
	 */
	public void confirmVisit() {
		if (registration.action.equals("preregister") && newAction.equals("visit")) {
			if (registration.contactData.additionalPersons.size() == 0) {
				sendRegistration();
			} else {
				// For example, main contact Anna with additional persons Ben and Cara gives
				// "Anna\nBen\nCara" for the confirm message.
				StringBuilder persons = new StringBuilder();
				persons.append(registration.contactData.name);
				for (int i = 0; i < registration.contactData.additionalPersons.size(); i++) {
					persons.append("\n").append(registration.contactData.additionalPersons.get(i).name);
				}
				AppUtils.showDialogWithMessage(getActivity(),
						R.string.visit_game_success_confirm_title,
						String.format(getString(R.string.visit_game_success_confirm_message), persons.toString()),
						R.string.dialog_yes,
						(d, k) -> onConfirmDialogYes(d, k),
						R.string.dialog_no, null, 0, null, true, null
				);
			}
		}
	}

	private void onConfirmDialogYes(DialogInterface dialoginterface, int i) {
		sendRegistration();
	}

	/**
	 * Sends the unchanged contact data with newAction. sendRegistrationRequest is the same except
	 * that the caller picks the action and the data.
	 */
	private void sendRegistration() {
		if (this.requestTask != null)
			return;
		// The loading flag is shown before the task starts. Each listener callback hides it again
		// through hideLoadingScreen.
		AppUtils.showSponsorLoadingFlag(getActivity(), Settings.getInstance().loadingSponsors, false);
		this.requestTask = new ContactDataTask(this, registration.contactData, newAction, blockId, token, registration.bookingId);
		// The route values are passed in the order group, league, game. Block, token and booking
		// ID travel through the constructor.
		this.requestTask.execute(groupId, leagueId, gameId);
	}

	public void OnClickRemovePerson(View view) {
		// The clicked view sits inside a person row, and that row's parent is the table holding
		// all rows.
		View parent = (View) view.getParent();
		if (parent == null)
			return;

		View mainView = getView();
		if (mainView == null)
			return;

		// The row text may carry the seat, so the person is found by the row's position.
		ViewGroup table = (ViewGroup) parent.getParent();
		// Counts the additional-person rows before the clicked row. Two such rows before it give
		// index 2, the third entry of additionalPersons. This works only because
		// fillAdditionalPersons adds the rows in list order.
		int index = 0;
		for (int i = 0; i < table.indexOfChild(parent); i++)
			if (table.getChildAt(i).getId() == R.id.contact_data_additional_row)
				index++;
		// The name is captured once for both the dialog text and the later removal.
		CharSequence name = registration.contactData.additionalPersons.get(index).name;

		AppUtils.showDialogWithMessage(getActivity(),
				R.string.visit_game_delete_additional_person_title,
				String.format(getString(R.string.visit_game_delete_additional_person_message), name),
				R.string.dialog_yes,
				(d, k) -> removePersonConfirmed(name, d, k),
				R.string.dialog_no, null, 0, null, true, null
		);
	}

	private void removePersonConfirmed(CharSequence name, DialogInterface dialoginterface, int i) {
		// The change is made on the result of copy() and sent as a "preregister" request.
		// registration itself is replaced only when applyRegistrationAction receives the answer.
		ContactData data = registration.contactData.copy();
		data.removeAdditionalPerson(name.toString());
		sendRegistrationRequest("preregister", data);
	}

	/**
	 * Without seats, a generic message is shown. With seats, each person is listed with a seat:
	 * the main contact gets seats[0], and additional person i gets seats[i+1], or seats[0] when
	 * the array is shorter. Seats {"A1","A2"} for three people give A1, A2, A1.
	 */
	public void showSeatsInfo() {
		String message = getString(R.string.visit_game_success_seats_message);
		if (registration.seats.length > 0) {
			String seat = registration.seats.length > 1 ? registration.seats[0] : registration.seats[0];
			StringBuilder persons = new StringBuilder();
			persons.append(String.format(getString(R.string.visit_game_success_seats_message_person), registration.contactData.name, seat));
			for (int i = 0; i < registration.contactData.additionalPersons.size(); i++) {
				seat = registration.seats.length > (i + 1) ? registration.seats[(i + 1)] : registration.seats[0];
				persons.append("\n").append(String.format(getString(R.string.visit_game_success_seats_message_person), registration.contactData.additionalPersons.get(i).name, seat));
			}
			message = String.format(getString(R.string.visit_game_success_seats_message_persons), persons.toString());
		}
		AppUtils.showDialogWithMessage(this.getActivity(),
				R.string.visit_game_success_seats_title,
				message,
				R.string.dialog_ok, null, 0, null, 0, null, true, null
		);
	}

	private void fillAdditionalPersons(View mainView) {

		// The first two children are kept, and every later row is removed. This lets a repeated
		// bindViews rebuild the list without duplicates. The table must hold at least two
		// children.
		ViewGroup sourceView = (ViewGroup) mainView.findViewById(R.id.contact_data_additional_table);

		// Alle Zeilen > 1 entfernen
		sourceView.removeViews(2, sourceView.getChildCount() - 2);

		// Keine zusätzlichen Personen
		if (registration.contactData.additionalPersons.size() == 0) {
			// Headerzeile entfernen				
			sourceView.findViewById(R.id.contact_data_additional_no_persons_row).setVisibility(View.VISIBLE);
			sourceView.findViewById(R.id.contact_data_additional_header_row).setVisibility(View.GONE);
		} else {
			sourceView.findViewById(R.id.contact_data_additional_no_persons_row).setVisibility(View.GONE);
			sourceView.findViewById(R.id.contact_data_additional_header_row).setVisibility(View.VISIBLE);

			// Zusätzliche Personen einfügen
			for (int i = 0; i < registration.contactData.additionalPersons.size(); i++) {
				// Additional person i takes seats[i+1], falls back to seats[0], and gets null when
				// there are no seats at all. With null, the plain name is shown.
				String seat = ((registration.seats.length > (i + 1)) ? registration.seats[(i + 1)] : (registration.seats.length > 0) ? registration.seats[0] : null);
				// The index i is handed to each row, and the last flag lets rows be removed only
				// while the reservation is a preregistration.
				VisitGameFragment.addAdditionalPersonRow(this, mainView, seat != null ? String.format(getString(R.string.visit_game_success_contact_data_name_with_seat), registration.contactData.additionalPersons.get(i).name, seat) : registration.contactData.additionalPersons.get(i).name, i, registration.action.equals("preregister"));
			}
		}
	}

	/**
	 * Same guard and loading flag as sendRegistration, but with a caller-chosen action and contact
	 * data. It serves both deletion and person removal.
	 */
	private void sendRegistrationRequest(String action, ContactData contactData) {
		if (this.requestTask != null)
			return;
		AppUtils.showSponsorLoadingFlag(getActivity(), Settings.getInstance().loadingSponsors, false);
		this.requestTask = new ContactDataTask(this, contactData, action, blockId, token, registration.bookingId);
		this.requestTask.execute(groupId, leagueId, gameId);
	}

	@Override
	public void onGameEventDetailed(ContactData contactData, String action, int i, String[] seats, Integer expiration) {
		// Cleared before anything else, so a new request can start once the answer has arrived.
		this.requestTask = null;
		AppUtils.hideLoadingScreen(getActivity(), () -> applyRegistrationAction(action, contactData, i, seats, expiration));
	}

	private void applyRegistrationAction(String action, ContactData contactData, int i, String[] seats, Integer expiration) {
		// The echoed action decides the outcome. "preregister" stores and redraws the new
		// reservation. "preregister_delete" removes the stored contact and closes the activity.
		// "visit" also refreshes the menu and title. Any other action does nothing.
		switch (action) {
			case "preregister":
				registration = new Reservation(contactData, action, i, seats, expiration);
				AppUtils.saveContactForGame(leagueId, gameId, registration);
				if (getView() != null) {
					bindViews(getView());
				}
				break;
			case "preregister_delete":
				AppUtils.deleteContactForGame(leagueId, gameId);
				if (getActivity() != null)
					getActivity().finish();
				break;
			case "visit":
				registration = new Reservation(contactData, action, i, seats, expiration);
				AppUtils.saveContactForGame(leagueId, gameId, registration);
				if (getView() != null) {
					bindViews(getView());
				}
				// After a visit, the reservation is no longer a preregistration, so this hides
				// delete and QR code.
				updateMenuItems();
				if (getActivity() != null)
					getActivity().setTitle(R.string.visit_game_title);
				break;
		}
	}

	@Override
	public void onMessage(String action, String message) {
		// A failure reply also clears the task, so the user can retry.
		requestTask = null;
		AppUtils.hideLoadingScreen(getActivity(), () -> showFailureDialog(action, message));
	}

	private void showFailureDialog(String action, String message) {
		switch (action) {
			case "preregister": {
				// registration was never replaced by the failed request, so redrawing brings back
				// the rows of the last successful state, including a person whose removal failed.
				if (getView() != null) {
					bindViews(getView());
				}
				AppUtils.showDialogWithMessage(getActivity(),
						R.string.visit_game_success_update_failed_title,
						TextUtils.isEmpty(message) ? getString(R.string.visit_game_success_update_failed_message) : String.format(getString(R.string.visit_game_success_update_failed_message_text), message),
						R.string.dialog_ok, null, 0, null, 0, null, true, null
				);
				break;
			}
			case "preregister_delete": {
				// Each failure dialog uses the generic text when the message is empty, and
				// otherwise inserts the server message into a longer text.
				AppUtils.showDialogWithMessage(getActivity(),
						R.string.visit_game_success_delete_failed_title,
						TextUtils.isEmpty(message) ? getString(R.string.visit_game_success_delete_failed_message) : String.format(getString(R.string.visit_game_success_delete_failed_message_text), message),
						R.string.dialog_ok, null, 0, null, 0, null, true, null
				);
				break;
			}
			case "visit": {
				AppUtils.showDialogWithMessage(getActivity(),
						R.string.visit_game_success_confirm_failed_title,
						TextUtils.isEmpty(message) ? getString(R.string.visit_game_success_confirm_failed_message) : String.format(getString(R.string.visit_game_success_confirm_failed_message_text), message),
						R.string.dialog_ok, null, 0, null, 0, null, true, null
				);
				break;
			}
		}
	}

	@Override
	public void onGameEventValue(ContactData contactData, int i, Integer expiration) {
		this.requestTask = null;
		AppUtils.hideLoadingScreen(getActivity(), () -> showExpiredDialog(i, contactData));
	}

	private void showExpiredDialog(int i, ContactData contactData) {
		String message;
		// More than one gives the plural text formatted with the number, exactly one gives the
		// singular text, and zero or less gives the _0 text.
		if (i > 1) {
			message = String.format(getString(R.string.visit_game_success_confirm_expired_message_n), i);
		} else if (i == 1) {
			message = getString(R.string.visit_game_success_confirm_expired_message_1);
		} else {
			message = getString(R.string.visit_game_success_confirm_expired_message_0);
		}
		AppUtils.showDialogWithMessage(getActivity(),
				R.string.visit_game_success_confirm_expired_title,
				message,
				R.string.dialog_ok, null, 0, null, 0, null, true, null
		);

		if (getActivity() != null) {
			// Only while attached to an activity, the stored contact is deleted and registration
			// restarts with the returned contact data, so the user can create a new one.
			AppUtils.deleteContactForGame(leagueId, gameId);
			// go to the Visit Game screen and let the user create a new registration
			((VisitGameActivity) getActivity()).restartRegistration(getActivity().getIntent(), null, contactData);
		}
	}

	@Override
	public void onGameEvent(ContactData contactData, int index) {
		this.requestTask = null;
		AppUtils.hideLoadingScreen(getActivity(), () -> showDuplicateDialog(index, contactData));
	}

	private void showDuplicateDialog(int index, ContactData contactData) {
		// Index 0 names the main contact, and index 1 to n names additionalPersons[index-1]. With
		// two additional persons, index 2 gives the second one and index 3 gives an empty name.
		String name = (index <= contactData.additionalPersons.size()) ? ((index == 0) ? contactData.name : contactData.additionalPersons.get(index - 1).name) : "";
		String message = String.format(getString(R.string.visit_game_success_confirm_duplicate_message), name);
		AppUtils.showDialogWithMessage(getActivity(),
				R.string.visit_game_success_confirm_duplicate_title,
				message,
				R.string.dialog_ok, null, 0, null, 0, null, true, null
		);

		if (getActivity() != null) {
			// As for an expired registration, the stored contact is dropped and registration
			// restarts with the returned contact data, but only while an activity is attached.
			AppUtils.deleteContactForGame(leagueId, gameId);
			// go to the Visit Game screen and let the user create a new registration
			((VisitGameActivity) getActivity()).restartRegistration(getActivity().getIntent(), null, contactData);
		}
	}

}
