/*
 * Shows the referees of the management data through RefereesFragment and shares the squad_staff
 * menu with the managers screens.
 */
package de.renritia.activity.management;

import android.os.Bundle;
import android.text.TextUtils;

import de.renritia.activity.SquadBaseActivity;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.management.squad.RefereesFragment;
import de.renritia.model.MatchData;
import de.tustengern.app.R;

public class SquadRefereesActivity extends SquadBaseActivity<MatchData> {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set page title
        String pageTitle = !TextUtils.isEmpty(this.squad.attendance)
                ? this.squad.attendance
                : getString(R.string.management_referees_title);
        setTitle(pageTitle);
    }

    @Override
    protected Class<? extends BaseFragment> getFragmentClass() {
        return RefereesFragment.class;
    }

    @Override
    protected int getMenuRes() {
        return R.menu.squad_staff;
    }

    //------------------------------------------------------------------------------------
}
