/*
 * Lists the referees stored in the substitutions array of the management data as a staff pager,
 * one RefereeDetailFragment per page on the shared fragment_squad_member layout.
 */
package de.renritia.activity.management.squad;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.activity.fragments.BasePagerFragment;
import de.renritia.activity.fragments.StaffContactFragment;
import de.renritia.model.Advisor;
import de.renritia.model.MatchData;
import de.tustengern.app.R;

import java.io.Serializable;

public class RefereesFragment extends StaffContactFragment {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected Serializable[] loadItems() {
        // Delegates to getReferees, the method a subclass would override to list a different
        // array.
        return getReferees();
    }

    protected Advisor[] getReferees() {
        // squad must be MatchData for the cast to succeed; the array elements are read as Advisor.
        return ((MatchData) squad).substitutions;
    }

    @Override
    protected FragmentStatePagerAdapter createPagerAdapter() {
        // The pages are nested inside this fragment, hence the child fragment manager.
        return new RefereesPagerAdapter(getChildFragmentManager());
    }

    private class RefereesPagerAdapter extends BasePagerFragment.PagerAdapterBase {

        //------------------------------------------------------------------------------------
        // Constructor

        RefereesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //------------------------------------------------------------------------------------
        // Methods

        @Override
        protected Class<? extends BasePagerFragment.PagerItemFragment> getFragmentClass(int position) {
            return RefereeDetailFragment.class;
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.fragment_squad_member;
        }

        //------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------
}
