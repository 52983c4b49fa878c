/*
 * Squad overview for the league's current selection, read as a MatchInfo from the hosting
 * BaseTeamActivity. It shows the staff, players and goalscorers entries only when the squad has
 * those lists, titles the players entry by the squad's title code with the player count, and fills
 * three text sections with dividers only between non-empty neighbours. updateContent runs the base
 * image and binding flow, then reloads the squad to toggle the info_nosquad_favorites notice from
 * its finished flag.
 */
package de.renritia.activity.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.activity.BaseTeamActivity;
import de.renritia.model.MatchBase;
import de.renritia.model.MatchInfo;
import de.tustengern.app.R;

public class SquadFragment extends BaseSquadFragment
{
    @Override
    protected MatchBase loadData()
    {
        return loadSquad();
    }

    /**
     * When detached, the exception is reported and null returned, so the base updateContent stops
     * early.
     */
    protected MatchInfo loadSquad()
    {
        if (getActivity() == null)
        {
            AppLog.debug(this, "update","Fragment is currently not attached to activity");
            Application.reportException(new Exception("SquadFragment is currently not attached to activity"));
            return null;
        }

        return ((BaseTeamActivity)getActivity()).getLeague().selection.firstLeague();
    }

    @Override
    public void bindViews()
    {
        View squadStaff = rootView.findViewById(R.id.squad_staff);
        View squadPlayers = rootView.findViewById(R.id.squad_players);
        View squadGoalscorers = rootView.findViewById(R.id.squad_goalscorers);

        if (hasStaff())
        {
            squadStaff.setVisibility(View.VISIBLE);
        }
        else
        {
            squadStaff.setVisibility(View.GONE);
        }

        if (hasPlayers())
        {
            // The defaults are the generic title and male icon; "w" switches title and icon, "b"
            // and "m" only the title, and any other code keeps the defaults. The title string gets
            // the player count, awaySquad.length.
            int title = R.string.squad_players;
            int icon = R.drawable.ic_circled_user_male_black_36dp;

            if (!TextUtils.isEmpty(((MatchInfo) data).title))
            {
                switch (((MatchInfo) data).title)
                {
                    case "w":
                        title = R.string.squad_players_w;
                        icon = R.drawable.ic_circled_user_female_black_36dp;
                        break;
                    case "b":
                        title = R.string.squad_players_b;
                        break;
                    case "m":
                        title = R.string.squad_players_m;
                        break;
                    default:
                        break;
                }
            }

            ((TextView)squadPlayers.findViewById(R.id.squad_players_link)).setText(String.format(AppUtils.getLocale(), getString( title), ((MatchInfo) data).awaySquad.length));
            ((ImageView)squadPlayers.findViewById(R.id.squad_players_icon)).setImageResource(icon);
            squadPlayers.setVisibility(View.VISIBLE);
        }
        else
        {
            squadPlayers.setVisibility(View.GONE);
        }

        if (hasGoalscorers())
        {
            squadGoalscorers.setVisibility(View.VISIBLE);
        }
        else
        {
            squadGoalscorers.setVisibility(View.GONE);
        }
    }

    /**
     * separator1 sits between the venue and date sections and separator2 between date and referee.
     * When date is empty but venue and referee are set, separator1 alone divides them; with all
     * three set both show; with only one set neither shows.
     */
    @Override protected void bindSeparators()
    {
        View separator1 = rootView.findViewById(R.id.squad_separator_1);
        View separator2 = rootView.findViewById(R.id.squad_separator_2);

        separator1.setVisibility(View.GONE);
        separator2.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(((MatchInfo) data).venue) && !TextUtils.isEmpty(((MatchInfo) data).date))
            separator1.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(((MatchInfo) data).date) && !TextUtils.isEmpty(((MatchInfo) data).referee))
            separator2.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(((MatchInfo) data).venue) && !TextUtils.isEmpty(((MatchInfo) data).referee))
            separator1.setVisibility(View.VISIBLE);

        // venue fills the description section, date the trainings section and referee the contact
        // section; each hides when its text is empty.
        setSectionText(R.id.squad_description, R.string.squad_description, ((MatchInfo) data).venue);
        setSectionText(R.id.squad_trainings, R.string.squad_trainings, ((MatchInfo) data).date);
        setSectionText(R.id.squad_contact, R.string.squad_contact, ((MatchInfo) data).referee);
    }

    @Override
    public void updateContent(boolean rebind)
    {
        super.updateContent(rebind);

        AppLog.debug(this, "update", "Updating view content");

        // The squad is loaded again after the base update; a null result skips the notice, which
        // is shown only when finished is true.
        data = loadSquad();

        if (data == null)
            return;

        // Show the favorites-mode notice if the squad is flagged for it
        rootView.findViewById(R.id.info_nosquad_favorites).setVisibility(((MatchInfo) data).finished ? View.VISIBLE : View.GONE);

        AppLog.debug(this, "update", "Finished updating view content");
    }

    /**
     * Each has* check is false when no data is loaded.
     */
    private boolean hasStaff()
    {
        return data != null && ((MatchInfo) data).hasHomeSquad();
    }

    private boolean hasPlayers()
    {
        return data != null && ((MatchInfo) data).hasAwaySquad();
    }

    private boolean hasGoalscorers()
    {
        return data != null && ((MatchInfo) data).hasEvents();
    }

    private void setSectionText(int id, int title, String text)
    {
        TextView tv = (TextView)rootView.findViewById(id);
        setTextSection(tv, getString(title), text);
    }
}
