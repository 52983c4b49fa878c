/*
 * Collects a visitor's contact data and any additional persons for one game, checks the form, and
 * sends it to the server with a ContactDataTask. Values passed to newInstance go into the
 * arguments bundle, and onCreate copies them into fields. onCreateView then fills the form, either
 * from the stored contact form or from initialContactData. Additional persons exist only as rows
 * in the table view, so counting, numbering and duplicate checks all read those rows back. The
 * submitTask field blocks a second submission until one of the GameEventListener callbacks clears
 * it. Each callback hides the loading screen before it shows a result dialog or passes a
 * Reservation to VisitGameActivity.
 */
package de.renritia.activity.visit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import de.renritia.AppUtils;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.core.Settings;
import de.renritia.liveticker.ContactDataTask;
import de.renritia.liveticker.GameEventListener;
import de.renritia.model.ContactData;
import de.renritia.model.Reservation;
import de.renritia.widget.dialog.AddPersonDialog;
import de.tustengern.app.R;

import java.util.ArrayList;

public class VisitGameFragment extends BaseFragment implements GameEventListener, AddPersonDialog.OnPersonAddedListener {
    private String groupId;
    private String leagueId;
    private String gameId;
    private String action;
    private String blockId;
    private String token;
    private String homeTeam;
    private String guestTeam;
    private String date;
    /**
     * When non-null, onCreateView fills the form from this object and checks both policy boxes;
     * when null, the form is loaded with AppUtils.loadContactForm instead.
     */
    private ContactData initialContactData;

    // set when a policy link was tapped, so the following checkbox toggle is skipped
    private boolean suppressToggle = false;
    /**
     * Non-null while a submission is running; submitVisit sets it, and each of the four listener
     * callbacks clears it as its first step.
     */
    private ContactDataTask submitTask;

    /**
     * The bundle keys written here ("groupID", "leagueID", ...) must match the ones onCreate
     * reads, because the fields are rebuilt only from the arguments.
     */
    public static VisitGameFragment newInstance(String action, String groupId, String leagueId, String gameId, String blockId, String token, String homeTeam, String guestTeam, String date, ContactData initialContactData) {
        VisitGameFragment f = create(VisitGameFragment.class, R.layout.fragment_visit_game, R.menu.visit_game);
        f.getArguments().putString("action", action);
        f.getArguments().putString("groupID", groupId);
        f.getArguments().putString("leagueID", leagueId);
        f.getArguments().putString("token", token);
        f.getArguments().putString("gameID", gameId);
        f.getArguments().putString("blockID", blockId);
        f.getArguments().putString("homeTeam", homeTeam);
        f.getArguments().putString("guestTeam", guestTeam);
        f.getArguments().putString("date", date);
        f.getArguments().putSerializable("initialContactData", initialContactData);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are read from arguments on every creation, so they come back the same after the
        // fragment is recreated.
        this.action = this.getArguments().getString("action");
        this.groupId = this.getArguments().getString("groupID");
        this.leagueId = this.getArguments().getString("leagueID");
        this.gameId = this.getArguments().getString("gameID");
        this.blockId = this.getArguments().getString("blockID");
        this.token = this.getArguments().getString("token");
        this.homeTeam = this.getArguments().getString("homeTeam");
        this.guestTeam = this.getArguments().getString("guestTeam");
        this.date = this.getArguments().getString("date");
        this.initialContactData = (ContactData) this.getArguments().getSerializable("initialContactData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);

        ((TextView) parent.findViewById(R.id.homeTeam)).setText(homeTeam);
        ((TextView) parent.findViewById(R.id.guestTeam)).setText(guestTeam);
        ((TextView) parent.findViewById(R.id.date)).setText(date);

        TextView policiesPrivacy = parent.findViewById(R.id.contact_data_policies_privacy_text);
        String policiesPrivacyHtml = getString(R.string.visit_game_policies_privacy);
        // The link callback opens a dialog and sets suppressToggle, which togglePrivacy and
        // toggleHygiene read and reset.
        AppUtils.setHtmlText(policiesPrivacy, policiesPrivacyHtml, () -> showPrivacyDialog());

        TextView policiesHygiene = parent.findViewById(R.id.contact_data_policies_hygiene_text);
        String policiesHygieneHtml = getString(R.string.visit_game_policies_hygiene);
        // The hygiene text holds two links, the second for the truthful-data dialog; both set
        // suppressToggle, so either one skips the next toggle call.
        AppUtils.setHtmlText(policiesHygiene, policiesHygieneHtml,
                () -> this.showHygieneDialog(),
                () -> showTruthfulDialog());

        // Whether the row is hidden or not, the email is only format-checked on save when it is
        // non-empty.
        parent.findViewById(R.id.email_row).setVisibility(Settings.getInstance().visitors_require_email ? View.VISIBLE : View.GONE);

        if (null == this.initialContactData) {
            AppUtils.loadContactForm(parent);
            this.updateAddButtonVisibility(parent, 0);
        } else {
            ((EditText) parent.findViewById(R.id.name)).setText(this.initialContactData.name);
            ((EditText) parent.findViewById(R.id.street)).setText(this.initialContactData.street);
            ((EditText) parent.findViewById(R.id.zip)).setText(this.initialContactData.zip);
            ((EditText) parent.findViewById(R.id.city)).setText(this.initialContactData.city);
            ((EditText) parent.findViewById(R.id.phone)).setText(this.initialContactData.phone);
            ((EditText) parent.findViewById(R.id.email)).setText(this.initialContactData.email);
            // Rows use zero-based indexes, so they are numbered "1.", "2.", and so on, and every
            // prefilled row can be removed.
            for(int i=0; i<this.initialContactData.additionalPersons.size(); ++i) {
                addAdditionalPersonRow(this, parent,
                        this.initialContactData.additionalPersons.get(i).name,
                        i, true);
            }
            ((AppCompatCheckBox) parent.findViewById(R.id.privacy)).setChecked(true);
            ((AppCompatCheckBox) parent.findViewById(R.id.hygiene)).setChecked(true);
            // Passing the prefilled count hides the add button at once if the maximum is already
            // reached.
            this.updateAddButtonVisibility(parent, this.initialContactData.additionalPersons.size());
        }

        return parent;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // submit contact data
            if (null == this.getView()) {
                // Without a view there is no form to read, so the menu item is not handled.
                return false;
            }

            // A null result means required fields are missing.
            ContactData contactData = AppUtils.readContactForm(this.getView());

            if (null == contactData) {
                Toast.makeText(this.getContext(), R.string.contact_data_missing_fields, Toast.LENGTH_LONG).show();
                return false;
            }

            // Passing null compares only the names already on the form: the main name against
            // every additional row.
            if (!this.isNameUnique(null)) {
                Toast.makeText(this.getContext(), R.string.visit_game_duplicate_names, Toast.LENGTH_LONG).show();
                return false;
            }

            if (!TextUtils.isEmpty(contactData.email) && !Patterns.EMAIL_ADDRESS.matcher(contactData.email).matches()) {
                Toast.makeText(this.getContext(), R.string.visit_game_wrong_email_format, Toast.LENGTH_LONG).show();
                return false;
            }

            AppCompatCheckBox privacyCheckbox = this.getView().findViewById(R.id.privacy);
            AppCompatCheckBox hygieneCheckbox = this.getView().findViewById(R.id.hygiene);

            // Both policy boxes must be checked; either one unchecked blocks the save.
            if (!privacyCheckbox.isChecked() || !hygieneCheckbox.isChecked()) {
                Toast.makeText(this.getContext(), R.string.contact_data_missing_fields_policies, Toast.LENGTH_LONG).show();
                return false;
            }

            // Returns true even when submitVisit ignores the call because a task is still running.
            this.submitVisit(contactData);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the privacy box unless a link tap has just set suppressToggle. The flag is cleared
     * either way, so one link tap suppresses exactly one toggle.
     */
    public void togglePrivacy() {
        if(!suppressToggle) {
            if (this.getView() != null) {
                AppCompatCheckBox cb = this.getView().findViewById(R.id.privacy);
                cb.toggle();
            }
        }
        suppressToggle = false;
    }

    public void toggleHygiene() {
        if(!suppressToggle) {
            if (this.getView() != null) {
                AppCompatCheckBox cb = this.getView().findViewById(R.id.hygiene);
                cb.toggle();
            }
        }
        suppressToggle = false;
    }

    private void showPrivacyDialog() {
        // The flag is set before the context check, so the toggle that follows is still skipped
        // even when no dialog can be shown.
        suppressToggle = true;
        if(this.getContext() == null) {
            return;
        }

        Dialog d = AppUtils.createDialogFromResId(this.getContext(),
                R.string.visit_game_policies_privacy_title,
                R.string.visit_game_policies_privacy_message,
                R.string.dialog_ok,
                null, 0,
                null, 0,
                null,
                true, null);

        // The message is set again after show() as parsed HTML, replacing the text the dialog got
        // from the resource id, so markup in the string is rendered.
        d.show();
        ((TextView) d.findViewById(android.R.id.message)).setText(Html.fromHtml(this.getString(R.string.visit_game_policies_privacy_message)));
    }

    private void showHygieneDialog() {
        suppressToggle = true;

        if(this.getContext() == null) {
            return;
        }

        Dialog d = AppUtils.createDialogFromResId(this.getContext(),
                R.string.visit_game_policies_hygiene_title,
                R.string.visit_game_policies_hygiene_message,
                R.string.dialog_ok,
                null, 0,
                null, 0,
                null,
                true, null);

        // As in showPrivacyDialog, the HTML message is applied only after the dialog is shown.
        d.show();
        ((TextView) d.findViewById(android.R.id.message)).setText(Html.fromHtml(this.getString(R.string.visit_game_policies_hygiene_message)));
    }

    private void showTruthfulDialog() {
        // There is no context check here; getActivity() is passed straight to the helper.
        suppressToggle = true;

        AppUtils.showDialogFromResId(this.getActivity(),
                R.string.visit_game_policies_truthful_title,
                R.string.visit_game_policies_truthful_message,
                R.string.dialog_ok,
                null, 0,
                null, 0,
                null,
                true, null);
    }

    public void showPersonPicker() {
        // The person picker reports back through onPersonAdded, because this fragment implements
        // OnPersonAddedListener.
        AddPersonDialog dialog = AddPersonDialog.newInstance();
        dialog.show(this.getChildFragmentManager(), dialog.getClass().getSimpleName());
    }

    public void OnClickRemovePerson(View view) {
        // The clicked view is the row's delete button, so its direct parent is taken as the row to
        // remove.
        View row = (View) view.getParent();
        if (null == row) {
            return;
        }

        if (null == this.getView()) {
            return;
        }

        CharSequence name = ((TextView) row.findViewById(R.id.contact_data_additional_row_name)).getText();

        // Nothing is removed until the user confirms; the row's current name is put into the
        // message.
        AppUtils.showDialogWithMessage(this.getActivity(),
                R.string.visit_game_delete_additional_person_title,
                String.format(this.getString(R.string.visit_game_delete_additional_person_message), name),
                R.string.dialog_yes,
                (dialog, which) -> this.onRemovePersonConfirmed(row, dialog, which),
                R.string.dialog_no,
                null, 0,
                null,
                true, null);
    }

    private void onRemovePersonConfirmed(View row, DialogInterface dialog, int which) {
        // Uses the fragment's current view as the parent, so the add button visibility is updated
        // after removal.
        this.removeAdditionalPersonRow(this.getView(), row);
    }

    @Override
    public void onPersonAdded(AddPersonDialog dialog, String name) {
        // An empty name is ignored and the picker stays open.
        if (null == this.getView()) return;
        if (TextUtils.isEmpty(name)) return;

        // On a duplicate the picker is not dismissed, so the user can change the name.
        if (!this.isNameUnique(name)) {
            Toast.makeText(this.getActivity(), this.getString(R.string.visit_game_additional_person_duplicate_name), Toast.LENGTH_SHORT).show();
            return;
        }

        dialog.dismiss();

        // The new row's index equals the current count: with 2 rows the new one shows "3.", and
        // the button check uses 3.
        int additionalPersonCount = this.getAdditionalPersonCount();
        addAdditionalPersonRow(this, this.getView(), name, additionalPersonCount, true);
        this.updateAddButtonVisibility(this.getView(), additionalPersonCount + 1);
    }

    private void updateAddButtonVisibility(View parent, int personCount) {
        View addButton = parent.findViewById(R.id.add_person);
        if (null == addButton) {
            return;
        }

        // The add button shows only while there is room: with a maximum of 3, a count of 2 keeps
        // it visible and a count of 3 hides it.
        addButton.setVisibility(
                personCount < Settings.getInstance().visitors_maximum_additional_persons
                    ? View.VISIBLE
                    : View.GONE);
    }

    private void removeAdditionalPersonRow(View parent, View row) {
        // A row that is already detached is ignored, so a second confirmation for the same row
        // does nothing.
        if (null == row.getParent()) {
            return;
        }

        ViewGroup table = (ViewGroup) row.getParent();
        table.removeView(row);

        // Remaining rows are renumbered in order: deleting "2." from 1, 2, 3 makes the old "3."
        // read "2.". Header and placeholder rows are skipped because their ids differ.
        int rows = 0;
        for (int i=0; i<table.getChildCount(); ++i) {
            View rowToCheck = table.getChildAt(i);
            if (rowToCheck.getId() == R.id.contact_data_additional_row) {
                ++rows;
                ((TextView) rowToCheck.findViewById(R.id.contact_data_additional_row_number)).setText((rows) + ".");
            }
        }

        // When the last row is gone, the placeholder comes back and the header is hidden, the
        // reverse of addAdditionalPersonRow.
        if (rows == 0) {
            table.findViewById(R.id.contact_data_additional_no_persons_row).setVisibility(View.VISIBLE);
            table.findViewById(R.id.contact_data_additional_header_row).setVisibility(View.GONE);
        }

        this.updateAddButtonVisibility(parent, rows);
    }

    /**
     * Compares exact strings, so case and spaces matter. Example: main "Anna" with rows "Ben" and
     * "Anna" gives false, and newName "Ben" with a row "Ben" gives false. With no view it returns
     * false, so both saving and adding are refused.
     */
    private boolean isNameUnique(String newName) {
        if (null == this.getView()) return false;

        ArrayList<String> names = new ArrayList<>();
        if (null != newName) {
            names.add(newName);
        }
        String mainName = ((EditText) this.getView().findViewById(R.id.name)).getText().toString();
        // Only newName can be in the list at this point, so this catches a new person who has the
        // main visitor's name.
        if (names.contains(mainName)) {
            return false;
        }
        names.add(mainName);
        ViewGroup table = this.getView().findViewById(R.id.contact_data_additional_table);
        for (int i=0; i<table.getChildCount(); ++i) {
            View row = table.getChildAt(i);
            if (row.getId() == R.id.contact_data_additional_row) {
                String name = ((TextView) row.findViewById(R.id.contact_data_additional_row_name)).getText().toString();
                if (names.contains(name)) {
                    return false;
                }
                names.add(name);
            }
        }

        return true;
    }


    /**
     * Only rows with the additional-row id are counted, because the same table also holds the
     * header and placeholder rows.
     */
    private int getAdditionalPersonCount() {
        if (null == this.getView()) {
            return 0;
        }

        ViewGroup table = this.getView().findViewById(R.id.contact_data_additional_table);
        int count=0;
        for(int i=0; i<table.getChildCount(); ++i) {
            if (table.getChildAt(i).getId() == R.id.contact_data_additional_row) {
                ++count;
            }
        }
        return count;
    }


    private void submitVisit(ContactData contactData) {
        // Repeated save taps are ignored while a request is running.
        if (null != submitTask) {
            return;
        }

        AppUtils.showSponsorLoadingFlag(getActivity(), Settings.getInstance().loadingSponsors, false);
        // The task gets this fragment as its listener, plus the action, block id and token; the
        // group, league and game ids are passed to execute.
        this.submitTask = new ContactDataTask(this, contactData, action, blockId, token, 0);
        this.submitTask.execute(groupId, leagueId, gameId);
    }

    @Override
    public void onGameEventDetailed(ContactData contactData, @NonNull String publicHash, int start, @NonNull String[] checkinLinks, @Nullable Integer limitHours) {
        // This is the success path. Clearing the task first allows a new submission even if saving
        // fails later.
        this.submitTask = null;

        AppUtils.hideLoadingScreen(this.getActivity(), () -> this.saveAndNotify(contactData, publicHash, start, checkinLinks, limitHours));
    }

    private void saveAndNotify(ContactData contactData, @NonNull String publicHash, int start, @NonNull String[] checkinLinks, @Nullable Integer limitHours) {
        // The reservation is stored under the league and game ids. The host activity is then cast
        // to VisitGameActivity to show it, but only if the fragment is still attached.
        Reservation reservation = new Reservation(contactData, publicHash, start, checkinLinks, limitHours);
        AppUtils.saveContactForGame(leagueId, gameId, reservation);
        if (this.getActivity() != null) {
            ((VisitGameActivity)this.getActivity()).showVisitFragment(reservation);
        }
    }

    @Override
    public void onMessage(@NonNull String severity, @NonNull String message) {
        // Shows the failure dialog after the loading screen is hidden.
        this.submitTask = null;

        AppUtils.hideLoadingScreen(this.getActivity(), () -> this.showSendFailedDialog(message));
    }

    private void showSendFailedDialog(String message) {
        AppUtils.showDialogWithMessage(this.getActivity(),
                R.string.visit_game_send_failed_title,
                TextUtils.isEmpty(message) ?
                    this.getString(R.string.visit_game_send_failed_message) :
                    String.format(this.getString(R.string.visit_game_send_failed_message_text), message),
                R.string.dialog_ok,
                null, 0,
                null, 0,
                null,
                true, null);
    }

    @Override
    public void onGameEventValue(ContactData contactData, int start, Integer limitHours) {
        // Clears the task, then builds the message shown when a limit is reached.
        this.submitTask = null;

        String msg;
        // Only "preregister" adds the expiry text. The sign of limitHours picks the variant: -5
        // gives the "_p" text with 5, 4 gives "_a" with 4, 0 gives "_0", and null gives "_null".
        if (this.action.equals("preregister")) {
            String limitHoursMsg;
            if (limitHours != null) {
                if (limitHours < 0) {
                    limitHoursMsg = String.format(this.getString(R.string.visit_game_limit_reached_expiration_p), Math.abs(limitHours));
                } else if (limitHours > 0) {
                    limitHoursMsg = String.format(this.getString(R.string.visit_game_limit_reached_expiration_a), limitHours);
                } else {
                    limitHoursMsg = this.getString(R.string.visit_game_limit_reached_expiration_0);
                }
            } else {
                limitHoursMsg = this.getString(R.string.visit_game_limit_reached_expiration_null);
            }
            // start picks the count form: 3 gives the "_n" text with 3, 1 gives the singular text,
            // and 0 or less gives "_0".
            if (start > 1) {
                msg = String.format(this.getString(R.string.visit_game_limit_reached_message_preregister_n), start, limitHoursMsg);
            } else if (start == 1) {
                msg = String.format(this.getString(R.string.visit_game_limit_reached_message_preregister_1), limitHoursMsg);
            } else {
                msg = String.format(this.getString(R.string.visit_game_limit_reached_message_preregister_0), limitHoursMsg);
            }
        } else {
            if (start > 1) {
                msg = String.format(this.getString(R.string.visit_game_limit_reached_message_visit_n), start);
            } else if (start == 1) {
                msg = this.getString(R.string.visit_game_limit_reached_message_visit_1);
            } else {
                msg = this.getString(R.string.visit_game_limit_reached_message_visit_0);
            }
        }

        AppUtils.hideLoadingScreen(getActivity(), () -> showLimitReachedDialog(msg));
    }

    private void showLimitReachedDialog(String msg) {
        AppUtils.showDialogWithMessage(this.getActivity(),
                R.string.visit_game_limit_reached_title,
                msg,
                R.string.dialog_ok,
                null, 0,
                null, 0,
                null,
                true, null);
    }

    @Override
    public void onGameEvent(ContactData contactData, int start) {
        // Clears the task, then finds which person caused the duplicate.
        this.submitTask = null;

        String name;
        // start points at a person: 0 means the main visitor, and k means additionalPersons[k-1].
        // With two additional persons, 2 gives the second one, and 3 or more gives an empty name.
        if (start > contactData.additionalPersons.size()) {
            name = "";
        } else if (start == 0) {
            name = contactData.name;
        } else {
            name = contactData.additionalPersons.get(start-1).name;
        }

        String msg = String.format(this.getString(R.string.visit_game_duplicate_message), name);
        AppUtils.hideLoadingScreen(getActivity(), () -> showDuplicateDialog(msg));
    }

    private void showDuplicateDialog(String msg) {
        AppUtils.showDialogWithMessage(this.getActivity(),
                R.string.visit_game_duplicate_title,
                msg,
                R.string.dialog_ok,
                null, 0,
                null, 0,
                null,
                true, null);
    }

    /**
     * Hides the placeholder row, shows the header, and appends a new row at the end of the table.
     * index is zero-based and shown plus one, so callers must pass the current row count or the
     * numbers will be wrong until a removal renumbers them.
     */
    public static void addAdditionalPersonRow(Fragment fragment, View parent, String name, int index, boolean removable) {
        ViewGroup table = parent.findViewById(R.id.contact_data_additional_table);

        table.findViewById(R.id.contact_data_additional_no_persons_row).setVisibility(View.GONE);
        table.findViewById(R.id.contact_data_additional_header_row).setVisibility(View.VISIBLE);

        // The row is inflated without a parent and then attached by addView, so it is added
        // exactly once.
        View row = fragment.getLayoutInflater().inflate(R.layout.tablerow_contact_data_additional, null);
        ((TextView) row.findViewById(R.id.contact_data_additional_row_number)).setText((index + 1) + ".");
        ((TextView) row.findViewById(R.id.contact_data_additional_row_name)).setText(name);
        row.findViewById(R.id.contact_data_additional_row_delete).setVisibility(removable ? View.VISIBLE : View.GONE);
        table.addView(row);
    }
}
