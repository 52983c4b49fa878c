/*
 * Pager base that takes the squad from a hosting SquadBaseActivity when attached, leaving it null
 * for other hosts. refreshCurrentPage asks the visible SquadMemberFragment page to retry a failed
 * image load.
 */
package de.renritia.activity.fragments;

import android.content.Context;

import de.renritia.activity.SquadBaseActivity;
import de.renritia.model.MatchBase;

import java.io.Serializable;

public abstract class PagerFragment<T extends Serializable, U extends MatchBase> extends BasePagerFragment<T>
{
    protected U squad;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof SquadBaseActivity)
            squad = (U) ((SquadBaseActivity) context).squad;
    }

    public void refreshCurrentPage()
    {
        SquadMemberFragment f = (SquadMemberFragment)((PagerAdapterBase)pager.getAdapter()).getFragmentAt(pager.getCurrentItem());

        if (f != null)
            f.retryLoad();
    }
}
