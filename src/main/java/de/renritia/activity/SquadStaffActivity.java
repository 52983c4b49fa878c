package de.renritia.activity;

import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.fragments.StaffListFragment;
import de.renritia.model.MatchInfo;

/**
 * Pages through the staff of a squad, with their contacts.
 */
public class SquadStaffActivity extends SquadBaseActivity<MatchInfo> {

	@Override
	protected Class<? extends BaseFragment> getFragmentClass() {
		return StaffListFragment.class;
	}
}
