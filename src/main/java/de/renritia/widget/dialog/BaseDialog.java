/*
 * Shared base for alert-style dialog fragments. It requires an arguments Bundle, inflates layouts
 * with the activity's inflater, and builds AlertDialogs whose buttons get View click listeners
 * after showing. Subclasses call buildAlertBuilder and then createAlertDialog from onCreateDialog.
 */
package de.renritia.widget.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclasses' newInstance methods set an empty Bundle to pass this check. A dialog
        // made only with its constructor fails here in onCreate.
        if (getArguments() == null) {
            throw new IllegalStateException("This dialog must be initialized with a static newInstance method and set a bundle with parameters!");
        }
    }

    protected View inflateView(int layoutResId){
        // Needs an attached activity. The null root means the layout is inflated without a parent.
        return getActivity().getLayoutInflater().inflate(layoutResId, null);
    }

    /**
     * An id of 0 or less leaves that part out. For example, neutralButton 0 gives a dialog with
     * only OK and cancel. Buttons are added with null listeners; createAlertDialog attaches real
     * handlers later.
     */
    protected AlertDialog.Builder buildAlertBuilder(int title, int okButton, int cancelButton, int neutralButton, View body) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        if (title > 0) {
            b.setTitle(title);
        }
        if (body != null) {
            b.setView(body);
        }
        if (okButton > 0) {
            b.setPositiveButton(okButton, null);
        }
        if (cancelButton > 0) {
            b.setNegativeButton(cancelButton, null);
        }
        if (neutralButton > 0) {
            b.setNeutralButton(neutralButton, null);
        }
        return b;
    }

    /**
     * A null listener leaves that button with the dialog's default handling, which closes it.
     */
    protected AlertDialog createAlertDialog(AlertDialog.Builder builder, final View.OnClickListener okListener, final View.OnClickListener cancelListener, final View.OnClickListener neutralListener) {
        final AlertDialog dialog = builder.create();
        if (okListener != null || cancelListener != null || neutralListener != null) {
            // getButton returns null before the dialog is shown, so the listeners are attached on
            // show. A View listener set on a button replaces the dialog's own handler, so that
            // button no longer closes the dialog by itself.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // The button is absent when the builder was given no id for it.
                    if(okButton != null && okListener != null) {
                        okButton.setOnClickListener(okListener);
                    }
                    Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if(cancelButton != null && cancelListener != null) {
                        cancelButton.setOnClickListener(cancelListener);
                    }
                    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if(neutralButton != null && neutralListener != null) {
                        neutralButton.setOnClickListener(neutralListener);
                    }
                }
            });
        }
        return dialog;
    }
}
