/*
 * Shows the gyms of the management data by hosting GymListFragment under the squad_gyms menu,
 * titled after the data's date.
 */
package de.renritia.activity.management;

import android.os.Bundle;
import android.text.TextUtils;

import de.renritia.activity.SquadBaseActivity;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.management.squad.GymListFragment;
import de.renritia.model.MatchData;
import de.tustengern.app.R;

public class SquadGymsActivity extends SquadBaseActivity<MatchData> {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set page title
        String pageTitle = !TextUtils.isEmpty(this.squad.date)
                ? this.squad.date
                : getString(R.string.management_gyms_title);
        setTitle(pageTitle);
    }

    @Override
    protected Class<? extends BaseFragment> getFragmentClass() {
        return GymListFragment.class;
    }

    @Override
    protected int getMenuRes() {
        return R.menu.squad_gyms;
    }

    //------------------------------------------------------------------------------------
}
