/*
 * Lets the user enter half-time and final scores for home and guest in four number pickers. The
 * scores go to an AddScoreListener once each side's half-time score is no higher than its final
 * score. Header, starting scores and listener are plain fields set through setters, which must run
 * before onCreateDialog for the header and scores to appear. The send button gets its handler in
 * the show listener: an invalid entry keeps the dialog open with a toast, while a valid one
 * reports the four values and dismisses it.
 */
package de.renritia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import android.widget.NumberPicker;
import de.tustengern.app.R;

public class AddScoreDialog extends DialogFragment {

    AddScoreListener listener;

    String header;

    NumberPicker homeHalfPicker;
    NumberPicker guestHalfPicker;
    NumberPicker homeFinalPicker;
    NumberPicker guestFinalPicker;

    /**
     * Copied into the pickers in onCreateDialog. Each stays 0 unless setScores was called first.
     */
    int initialHomeHalf;
    int initialGuestHalf;
    int initialHomeFinal;
    int initialGuestFinal;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setInverseBackgroundForced(true);
        View inflateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_score, null);

        TextView headerView = (TextView) inflateView.findViewById(R.id.dialog_header);
        headerView.setText(header);

        homeHalfPicker = (NumberPicker) inflateView.findViewById(R.id.picker_hH);
        // Each picker gets its 0 to 99 range before its value is set.
        configurePicker(homeHalfPicker);
        homeHalfPicker.setValue(initialHomeHalf);

        guestHalfPicker = (NumberPicker) inflateView.findViewById(R.id.picker_hG);
        configurePicker(guestHalfPicker);
        guestHalfPicker.setValue(initialGuestHalf);

        homeFinalPicker = (NumberPicker) inflateView.findViewById(R.id.picker_sH);
        configurePicker(homeFinalPicker);
        homeFinalPicker.setValue(initialHomeFinal);

        guestFinalPicker = (NumberPicker) inflateView.findViewById(R.id.picker_sG);
        configurePicker(guestFinalPicker);
        guestFinalPicker.setValue(initialGuestFinal);

        builder.setTitle(getString(R.string.dialog_add_score))
                .setPositiveButton(getString(R.string.dialog_send), null)
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .setView(inflateView);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface a) {

                // AlertDialog buttons exist only once the dialog is shown. Replacing the click
                // listener here stops the default dismissal, which is why dismiss is called
                // explicitly below.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (AddScoreDialog.this.isScoreValid()) {
                            // A missing listener is allowed; a valid score then only closes the
                            // dialog.
                            if (listener != null) {
                                listener.onScoreEntered(AddScoreDialog.this,
                                        homeHalfPicker.getValue(),
                                        guestHalfPicker.getValue(),
                                        homeFinalPicker.getValue(),
                                        guestFinalPicker.getValue()
                                );
                            }
                            dialog.dismiss();
                        } else {
                            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_invalid_score), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    public void setListener(AddScoreListener listener) {
        this.listener = listener;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setScores(int homeHalf, int guestHalf, int homeFinal, int guestFinal){
        this.initialHomeHalf = homeHalf;
        this.initialGuestHalf = guestHalf;
        this.initialHomeFinal = homeFinal;
        this.initialGuestFinal = guestFinal;
    }

    private void configurePicker(NumberPicker picker) {
        picker.setMaxValue(99);
        picker.setMinValue(0);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
    }

    /**
     * Checks each side on its own. Home 3 at half and 2 at the end fails; home 3 then 5 with guest
     * 0 then 0 passes. Equal half and final values pass.
     */
    private boolean isScoreValid() {

        if (homeHalfPicker.getValue() > homeFinalPicker.getValue()) {
            return false;
        }

        if (guestHalfPicker.getValue() > guestFinalPicker.getValue()) {
            return false;
        }

        return true;
    }

    public interface AddScoreListener {

        public void onScoreEntered(DialogFragment dialog, int homeHalf, int guestHalf, int homeFinal, int guestFinal);
    }
}
