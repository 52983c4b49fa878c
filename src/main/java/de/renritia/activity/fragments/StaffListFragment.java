/*
 * Pages through the home squad of the shown MatchInfo, one StaffFragment per advisor, with the
 * contact action inherited from StaffContactFragment.
 */
package de.renritia.activity.fragments;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.model.Advisor;
import de.renritia.model.MatchInfo;
import de.tustengern.app.R;

import java.io.Serializable;

public class StaffListFragment extends StaffContactFragment {
    @Override
    protected Serializable[] loadItems() {
        return getSquadMembers();
    }

    /**
     * With no squad loaded the items are null, which gives the pager zero pages.
     */
    protected Advisor[] getSquadMembers() {
        if (squad != null) {
            return ((MatchInfo) squad).homeSquad;
        } else {
            return null;
        }
    }

    @Override
    protected FragmentStatePagerAdapter createPagerAdapter() {
        return new SquadPagerAdapter(getChildFragmentManager());
    }

    private class SquadPagerAdapter extends BasePagerFragment<Advisor>.PagerAdapterBase {

        SquadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected Class<? extends BasePagerFragment.PagerItemFragment> getFragmentClass(int position) {
            // Every position uses the same fragment class and the same squad member layout.
            return StaffFragment.class;
        }

        @Override
        protected int getLayoutId(int i) {
            return R.layout.fragment_squad_member;
        }
    }
}
