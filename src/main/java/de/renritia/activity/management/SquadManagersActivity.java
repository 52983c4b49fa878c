/*
 * Shows the managers of the management data through ManagersFragment under the shared squad_staff
 * menu; SquadManagersExtendedActivity builds on this class.
 */
package de.renritia.activity.management;

import android.os.Bundle;
import android.text.TextUtils;

import de.renritia.activity.SquadBaseActivity;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.management.squad.ManagersFragment;
import de.renritia.model.MatchData;
import de.tustengern.app.R;

public class SquadManagersActivity extends SquadBaseActivity<MatchData> {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without squad data the default title is kept and the rest of the method is skipped.
        if (this.squad == null)
            return;

        // Set page title
        String pageTitle = !TextUtils.isEmpty(this.squad.venue)
                ? this.squad.venue
                : getString(squad.hasCards() ? R.string.management_executive_title : R.string.management_overall_title);
        setTitle(pageTitle);
    }

    @Override
    protected Class<? extends BaseFragment> getFragmentClass() {
        return ManagersFragment.class;
    }

    @Override
    protected int getMenuRes() {
        return R.menu.squad_staff;
    }

    //------------------------------------------------------------------------------------
}
