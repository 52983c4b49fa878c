/*
 * Asks for a person's name in an alert dialog and passes a non-empty entry to an
 * OnPersonAddedListener. The listener is the parent fragment if it implements the interface,
 * otherwise the activity. Typed text survives recreation: onSaveInstanceState saves it, onCreate
 * reads it back, and onCreateDialog puts it into the field. Between detach and the next attach a
 * no-op listener stands in, so the listener field is never null.
 */
package de.renritia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.tustengern.app.R;

public class AddPersonDialog extends BaseDialog {
    private static OnPersonAddedListener defaultListener = (dialog, name) -> ignorePersonAdded(dialog, name);

    private String name;
    private EditText nameInput;

    private OnPersonAddedListener listener = defaultListener;

    /**
     * The empty Bundle is enough to pass BaseDialog's check that arguments are set.
     */
    public static AddPersonDialog newInstance() {
        AddPersonDialog modal = new AddPersonDialog();
        Bundle args = new Bundle();
        modal.setArguments(args);
        return modal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            name = savedInstanceState.getString("name");
        }
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        if (getParentFragment() instanceof OnPersonAddedListener) {
            this.listener = (OnPersonAddedListener) getParentFragment();
        }
        else if (getActivity() instanceof OnPersonAddedListener) {
            this.listener = (OnPersonAddedListener) getActivity();
        }
        else {
            // Thrown during attach when neither the parent fragment nor the activity implements
            // OnPersonAddedListener.
            throw new IllegalArgumentException("Activity must implement fragment's callbacks!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = defaultListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", nameInput.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        View v = inflateView(R.layout.dialog_add_person);

        nameInput = v.findViewById(R.id.name);
        nameInput.setText(name);

        // OK is routed to onPositiveClicked through BaseDialog's show listener. That listener
        // replaces the default close, so the dialog stays open after OK unless the listener, which
        // receives the dialog, dismisses it.
        AlertDialog dialog = createAlertDialog(buildAlertBuilder(
                R.string.dialog_add_person_title, R.string.dialog_ok, R.string.dialog_cancel, 0, v),
                view -> onPositiveClicked(view), null, null);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void onPositiveClicked(View button) {
        if (getActivity() == null) {
            return;
        }

        // Only exactly empty text is rejected. A name of "  " is passed on unchanged.
        if (nameInput.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.dialog_empty_fields), Toast.LENGTH_SHORT).show();
        } else {
            listener.onPersonAdded(this, nameInput.getText().toString());
        }
    }

    private static void ignorePersonAdded(AddPersonDialog dialog, String name) {
        // Intentionally left blank
    }

    public interface OnPersonAddedListener {
        void onPersonAdded(AddPersonDialog modal, String name);
    }
}
