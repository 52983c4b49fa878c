/*
 * Lists the managers stored in the goals array of the management data as a staff pager, one
 * StaffFragment per page on the fragment_squad_member layout.
 */
package de.renritia.activity.management.squad;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.activity.fragments.BasePagerFragment;
import de.renritia.activity.fragments.StaffContactFragment;
import de.renritia.activity.fragments.StaffFragment;
import de.renritia.model.Advisor;
import de.renritia.model.MatchData;
import de.tustengern.app.R;

import java.io.Serializable;

public class ManagersFragment extends StaffContactFragment {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected Serializable[] loadItems() {
        // Goes through getMembers, so a subclass can change the listed members by overriding that
        // method alone, as ExtendedManagersFragment does with cards.
        return getMembers();
    }

    protected Advisor[] getMembers() {
        // Requires squad to be MatchData; any other type fails the cast.
        return ((MatchData) squad).goals;
    }

    @Override
    protected FragmentStatePagerAdapter createPagerAdapter() {
        // The child fragment manager is used because the pages live inside this fragment.
        return new ManagersPagerAdapter(getChildFragmentManager());
    }

    private class ManagersPagerAdapter extends BasePagerFragment<Advisor>.PagerAdapterBase {

        //------------------------------------------------------------------------------------
        // Constructor

        ManagersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //------------------------------------------------------------------------------------
        // Methods

        @Override
        protected Class<? extends BasePagerFragment.PagerItemFragment> getFragmentClass(int position) {
            return StaffFragment.class;
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.fragment_squad_member;
        }

        //------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------
}
