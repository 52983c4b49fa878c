/*
 * Variant of the managers screen that hosts ExtendedManagersFragment instead; it inherits the
 * squad_staff menu and the parent's title logic, then replaces the title.
 */
package de.renritia.activity.management;

import android.os.Bundle;
import android.text.TextUtils;

import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.management.squad.ExtendedManagersFragment;
import de.tustengern.app.R;

public class SquadManagersExtendedActivity extends SquadManagersActivity {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the parent, without squad data the default title stays.
        if (this.squad == null)
            return;

        // Set page title
        String pageTitle = !TextUtils.isEmpty(this.squad.referee)
                ? this.squad.referee
                : getString(R.string.management_extended_title);
        setTitle(pageTitle);
    }

    @Override
    protected Class<? extends BaseFragment> getFragmentClass() {
        return ExtendedManagersFragment.class;
    }

    //------------------------------------------------------------------------------------
}
