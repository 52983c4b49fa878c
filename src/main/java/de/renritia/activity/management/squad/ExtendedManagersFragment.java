/*
 * Keeps ManagersFragment's pager and page layout but fills it from the cards array of MatchData
 * instead of goals.
 */
package de.renritia.activity.management.squad;

import de.renritia.model.Advisor;
import de.renritia.model.MatchData;

import java.io.Serializable;

public class ExtendedManagersFragment extends ManagersFragment {

    @Override
    protected Serializable[] loadItems() {
        return getMembers();
    }

    @Override
    protected Advisor[] getMembers() {
        // Requires squad to be MatchData, otherwise the cast throws ClassCastException.
        return ((MatchData) squad).cards;
    }

    //------------------------------------------------------------------------------------
}
