/*
 * Adds a contact action to a pager of Advisor pages. Choosing it lists the current advisor's
 * phone, mobile and email, skipping empty ones, and opens the picked entry through
 * Advisor.openContact.
 */
package de.renritia.activity.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;

import de.renritia.model.Advisor;
import de.renritia.model.MatchBase;
import de.tustengern.app.R;

public abstract class StaffContactFragment<T extends MatchBase> extends PagerFragment<Advisor, T> {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_contact) {
            // Returning false leaves the menu item unhandled when there is nothing to page or no
            // contact data.
            if (items == null) return false;

            final Advisor advisor = items[currentPosition];
            if (advisor == null || advisor.getContactCount() == 0) {
                return false;
            }
            // contacts and choices are filled in the same order with a shared index, so the
            // dialog's which position points at the matching contact value. Both arrays are sized
            // by getContactCount.
            final String[] contacts = new String[advisor.getContactCount()];
            final String[] choices = new String[advisor.getContactCount()];

            int idx = 0;

            if (!TextUtils.isEmpty(advisor.phone)) {
                contacts[idx] = advisor.phone;
                choices[idx] = getString(R.string.staff_phone);
                idx++;
            }

            if (!TextUtils.isEmpty(advisor.mobile)) {
                contacts[idx] = advisor.mobile;
                choices[idx] = getString(R.string.staff_mobile);
                idx++;
            }

            // Email is the last entry, so the index is not advanced after it.
            if (!TextUtils.isEmpty(advisor.email)) {
                contacts[idx] = advisor.email;
                choices[idx] = getString(R.string.staff_email);
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle(R.string.staff_contact);
            dialogBuilder.setItems(choices, (dialog, which) -> performContact(contacts, advisor, dialog, which));
            dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
            dialogBuilder.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void performContact(String[] contacts, Advisor advisor, DialogInterface dialog, int which) {
        // Ignores a which value outside the contacts array; the dialog is dismissed in either
        // case.
        if (which < contacts.length) {
            advisor.openContact(getContext(), contacts[which]);
        }
        dialog.dismiss();
    }
}
