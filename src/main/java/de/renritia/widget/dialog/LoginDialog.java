/*
 * Shows a login form with username, password and a remember checkbox, and sends the entries to a
 * LoginListener once both fields are non-empty. Header, preset username and listener come from
 * setters that must run before the dialog is created. The login button's handler is attached in
 * the show listener, replacing the default close. An empty field keeps the dialog open with a
 * toast; a valid entry is reported and then the dialog is dismissed.
 */
package de.renritia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.tustengern.app.R;

public class LoginDialog extends DialogFragment {

    LoginListener listener;

    String username;
    String header;
    EditText nameInput;
    EditText passwordInput;
    CheckBox rememberCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setInverseBackgroundForced(true);
        View inflateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        TextView headerView = (TextView) inflateView.findViewById(R.id.dialog_header);
        headerView.setText(header);

        nameInput = (EditText) inflateView.findViewById(R.id.login_username);
        nameInput.setText(username);
        // The username field requests an email-address text keyboard.
        nameInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        passwordInput = (EditText) inflateView.findViewById(R.id.login_password);
        // With a preset username, the cursor starts in the password field. A null or empty
        // username leaves the default focus.
        if (username != null && !username.equals("")) {
            passwordInput.requestFocus();
        }

        rememberCheckBox = (CheckBox) inflateView.findViewById(R.id.login_remember);

        builder.setTitle(getString(R.string.dialog_login))
                .setPositiveButton(getString(R.string.dialog_login), null)
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .setView(inflateView);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface a) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (LoginDialog.this.isInputValid()) {
                            // A null listener is allowed; a valid entry then only closes the
                            // dialog.
                            if (listener != null) {
                                listener.onLoginSubmitted(LoginDialog.this,
                                        nameInput.getText().toString(),
                                        passwordInput.getText().toString(),
                                        rememberCheckBox.isChecked()
                                );
                            }
                            dialog.dismiss();
                        } else {
                            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_empty_fields), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private boolean isInputValid() {
        // A field fails only when its text is non-null and exactly empty. Name "a" with password
        // "" fails, while " " with "x" passes.
        return !(nameInput.getText() != null && nameInput.getText().toString().equals("")) &&
               !(passwordInput.getText() != null && passwordInput.getText().toString().equals(""));
    }

    public interface LoginListener {

        /**
         * store carries the state of the remember checkbox.
         */
        public void onLoginSubmitted(DialogFragment dialog, String username, String password, boolean store);
    }
}
