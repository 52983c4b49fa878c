/*
 * Pages through the squad's awaySquad members, one PlayerFragment per member using the
 * squad-member layout. A menu action opens a single-choice dialog that lists every member with the
 * current page preselected, and a choice moves the pager there. For squads titled "w" the menu
 * swaps in the female variant of that action.
 */
package de.renritia.activity.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.model.Member;
import de.renritia.model.MatchInfo;
import de.tustengern.app.R;

import java.io.Serializable;

public class PlayerListFragment extends PagerFragment
{
    @Override
    protected Serializable[] loadItems() {
        return getPlayers();
    }

    protected Member[] getPlayers()
    {
        // Without a squad there are no items, and the find-player action then does nothing.
        return squad != null ? ((MatchInfo) squad).awaySquad : null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if(squad != null && "w".equals(((MatchInfo) squad).title))
        {
            menu.findItem(R.id.action_find_player).setVisible(false);
            menu.findItem(R.id.action_find_player_female).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_find_player:
            case R.id.action_find_player_female:
                // a string array view for the dialog list content
                if(items == null)
                    return false;

                // Reached only when items is set; each entry is "#" plus a, ": " and b, e.g. a "7"
                // and b "X" give "#7: X".
                String[] playerNumberPos = new String[((Member[])items).length];
                for (int i = 0; i < ((Member[])items).length; i++)
                    playerNumberPos[i] = "#" + ((Member[])items)[i].number + ": " + ((Member[])items)[i].name;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(R.string.player_list);

                // currentPosition preselects the entry for the page now shown.
                builder.setSingleChoiceItems(playerNumberPos, currentPosition, (dialog,which) -> onPlayerSelected(dialog, which));

                builder.setNegativeButton(R.string.dialog_cancel, null);

                builder.create().show();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onPlayerSelected(DialogInterface dialog, int which)
    {
        // Only an index inside the member array moves the pager; the dialog is dismissed either
        // way.
        if (which < ((Member[])items).length)
            pager.setCurrentItem(which);
        dialog.dismiss();
    }

    @Override
    protected FragmentStatePagerAdapter createPagerAdapter()
    {
        return new PlayerPagerAdapter(getChildFragmentManager());
    }

    private class PlayerPagerAdapter extends PagerAdapterBase
    {
        PlayerPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        protected Class<? extends PagerItemFragment> getFragmentClass(int position)
        {
            return PlayerFragment.class;
        }

        @Override
        protected int getLayoutId(int position)
        {
            return R.layout.fragment_squad_member;
        }
    }
}
