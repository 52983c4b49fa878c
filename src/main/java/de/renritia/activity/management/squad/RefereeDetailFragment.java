/*
 * Referee page fragment that behaves like StaffFragment: its only override passes the inflater,
 * container and saved state straight to the parent and returns the parent's view.
 */
package de.renritia.activity.management.squad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.activity.fragments.StaffFragment;

public class RefereeDetailFragment extends StaffFragment {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //------------------------------------------------------------------------------------
}
