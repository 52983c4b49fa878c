/*
 * Collects a name and a team, starts a LiveTickerAdminTask with them, and reacts to its
 * AdminCreateCallback results. Results are reported to the hosting activity, which must implement
 * LiveTickerAdminListener. While the task runs, OK and cancel are disabled and a progress view is
 * shown. Success dismisses and calls onSucceeded, rate limiting dismisses and calls onFailed, and
 * a create error re-enables the form. Both texts are saved on instance state and restored in
 * onCreate before the fields are filled.
 */
package de.renritia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.renritia.liveticker.AdminCreateCallback;
import de.renritia.liveticker.LiveTickerAdminTask;
import de.tustengern.app.R;

public class LiveTickerAdminDialog extends BaseDialog implements AdminCreateCallback {

    /**
     * A no-op listener used before attach and after detach, so callbacks arriving then have no
     * effect and never hit null.
     */
    private static LiveTickerAdminListener defaultListener = new LiveTickerAdminListener() {
        @Override
        public void onSucceeded(DialogFragment modal) {
            // Intentionally left blank
        }

        @Override
        public void onFailed(DialogFragment modal) {
            // Intentionally left blank
        }

        @Override
        public void onCancelled(DialogFragment modal) {
            // Intentionally left blank
        }
    };

    private String name;
    private String team;
    private EditText nameInput;
    private EditText teamInput;
    private View progressView;

    private LiveTickerAdminListener listener = defaultListener;

    public static LiveTickerAdminDialog newInstance() {
        LiveTickerAdminDialog modal = new LiveTickerAdminDialog();
        Bundle args = new Bundle();
        modal.setArguments(args);
        return modal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            name = savedInstanceState.getString("name");
            team = savedInstanceState.getString("team");
        }
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // Unlike AddPersonDialog, a parent fragment is not considered here; only the activity can
        // be the listener.
        if (getActivity() instanceof LiveTickerAdminListener) {
            this.listener = (LiveTickerAdminListener) getActivity();
        }
        else {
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
        outState.putString("team", teamInput.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        View v = inflateView(R.layout.dialog_request_liveticker_admin);

        nameInput = v.findViewById(R.id.request_name);
        teamInput = v.findViewById(R.id.request_team);
        nameInput.setText(name);
        teamInput.setText(team);

        progressView = v.findViewById(R.id.request_progress);

        // OK is routed through onSubmitClicked. As set up by BaseDialog, the click does not close
        // the dialog itself, so the form stays open while the request runs.
        AlertDialog dialog = createAlertDialog(buildAlertBuilder(
                R.string.pref_dialog_request_liveticker_admin_title, R.string.dialog_ok, R.string.dialog_cancel, 0, v),
                view -> onSubmitClicked(view), null, null);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void onSubmitClicked(View button) {
        if (getActivity() == null) {
            return;
        }

        // Both fields are required. If either is empty, a toast is shown and no task starts.
        if (nameInput.getText().toString().equals("") || teamInput.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.dialog_empty_fields), Toast.LENGTH_SHORT).show();
        } else {
            // button1 and button2 are the positive and negative button ids. Disabling them blocks
            // a second submit and a cancel while the task is pending.
            getDialog().findViewById(android.R.id.button1).setEnabled(false);
            getDialog().findViewById(android.R.id.button2).setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            // The dialog passes itself to the task, and the arguments go in the order name, then
            // team.
            new LiveTickerAdminTask(this).execute(nameInput.getText().toString(), teamInput.getText().toString());
        }
    }

    @Override
    public void onCreated() {
        dismiss();
        listener.onSucceeded(this);
    }

    @Override
    public void onCreateError() {
        // On error the listener gets onCancelled, not onFailed, and the dialog stays open for
        // another try; a dialog that is gone already shows nothing.
        listener.onCancelled(this);
        if (getDialog() == null || getActivity() == null) return;
        // Re-enables the buttons that onSubmitClicked disabled and hides the progress view, so the
        // user can send again.
        getDialog().findViewById(android.R.id.button1).setEnabled(true);
        getDialog().findViewById(android.R.id.button2).setEnabled(true);
        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.pref_dialog_request_liveticker_admin_error_text), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRateLimited() {
        // Rate limiting also closes the dialog, but is reported as onFailed rather than
        // onCancelled.
        dismiss();
        listener.onFailed(this);
    }

    public interface LiveTickerAdminListener {
        void onSucceeded(DialogFragment modal);
        void onFailed(DialogFragment modal);
        void onCancelled(DialogFragment modal);
    }
}
