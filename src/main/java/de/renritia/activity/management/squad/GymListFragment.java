/*
 * Pages through the venues stored in the penalties array of the management data, one GymFragment
 * per page on the fragment_squad_gym layout. The navigate menu action takes the venue at
 * currentPosition and opens a navigation chooser for its address.
 */
package de.renritia.activity.management.squad;

import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.AppUtils;
import de.renritia.activity.fragments.PagerFragment;
import de.renritia.activity.fragments.BasePagerFragment;
import de.renritia.model.MatchData;
import de.renritia.model.Venue;
import de.tustengern.app.R;

import java.io.Serializable;

public class GymListFragment extends PagerFragment {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected Serializable[] loadItems() {
        return getGyms();
    }

    protected Venue[] getGyms() {
        return ((MatchData) squad).penalties;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_navigate) {
            // Before the items are loaded there is nothing to navigate to, so the action is
            // reported as not handled.
            if (items == null)
                return false;

            // The cast holds because loadItems returns the Venue array from getGyms.
            Venue gym = ((Venue[])items)[currentPosition];
            // A missing or incomplete address, or a detached fragment, also returns false without
            // opening anything.
            if (gym == null || gym.address == null || gym.address.isIncomplete() || getActivity() == null)
                return false;

            AppUtils.showNavigationChooser(getActivity(), gym.address);
        }

        // This line is reached after the chooser too, so the result for the navigate item comes
        // from the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected FragmentStatePagerAdapter createPagerAdapter() {
        return new GymPagerAdapter(getChildFragmentManager());
    }

    private class GymPagerAdapter extends BasePagerFragment<Venue>.PagerAdapterBase {

        //------------------------------------------------------------------------------------
        // Constructor

        GymPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //------------------------------------------------------------------------------------
        // Methods

        @Override
        protected Class<? extends BasePagerFragment.PagerItemFragment> getFragmentClass(int position) {
            return GymFragment.class;
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.fragment_squad_gym;
        }

        //------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------
}
