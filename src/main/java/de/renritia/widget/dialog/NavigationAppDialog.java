/*
 * Lets the user pick one of two fixed navigation apps and decide whether that choice applies once
 * or always. The chosen index is reported to the hosting activity through NavigationAppListener. A
 * single click handler serves both the list and the buttons: list taps store their position, and
 * button taps report the stored index. The index is saved on instance state and read back when the
 * dialog is rebuilt.
 */
package de.renritia.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.renritia.AppLog;
import de.tustengern.app.R;

/**
 * Presents a list of navigation apps to the user to choose from
 */
@Deprecated
public class NavigationAppDialog extends DialogFragment implements DialogInterface.OnClickListener {

    NavigationAppListener listener;

    private int selectedIndex;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement NavigationAppListener, or attaching fails with a
            // ClassCastException.
            listener = (NavigationAppListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] navItems = new CharSequence[]{"Google Navigation", "Navigon"};
        // A dialog made again, for example after a rotation, keeps the app the user picked.
        if (savedInstanceState != null)
            selectedIndex = savedInstanceState.getInt("selectedIndex");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The list passes -1 as the checked item, so no item is checked. Because selectedIndex
        // starts at 0, pressing a button without tapping an item reports 0.
        builder.setTitle(R.string.dialog_choose_navigation_app)
               .setPositiveButton(R.string.dialog_onlyonce, this)
               .setNeutralButton(R.string.dialog_always, this)
               .setSingleChoiceItems(navItems, -1, this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedIndex", selectedIndex);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, final int button) {
        AppLog.debug(this, "onClick", "Button ID: " + button);

        // Button constants are negative and list positions are 0 or 1, so the default case only
        // sees item taps. Tapping "Navigon" stores 1.
        switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                // After either button the AlertDialog closes through its default handling, since
                // no View listener replaces it.
                listener.onAppChosenOnce(this, selectedIndex);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                listener.onAppChosenAlways(this, selectedIndex);
                break;
            default:
                selectedIndex = button;
                break;
        }
    }

    public interface NavigationAppListener {

        public void onAppChosenOnce(DialogFragment dialog, int appIndex);

        public void onAppChosenAlways(DialogFragment dialog, int appIndex);
    }
}
