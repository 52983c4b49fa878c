/*
 * Builds the management overview page from the MatchData held in Settings: four buttons, each
 * shown only when the data has the matching section, and a list of notice texts separated by
 * divider views. Each button label comes from a MatchData text field with a string resource as
 * fallback, the same pair one of the squad activities uses for its title. setupListView triggers
 * updateContent once the base list is ready.
 */
package de.renritia.activity.management.squad;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.activity.fragments.BaseSquadFragment;
import de.renritia.core.Settings;
import de.renritia.model.MatchBase;
import de.renritia.model.MatchData;
import de.renritia.model.StringPair;
import de.tustengern.app.R;

public class SquadOverviewFragment extends BaseSquadFragment {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    public MatchBase loadData() {
        return getManagement();
    }

    public MatchData getManagement() {
        // Reads the same Settings object that ManagementActivity passes to the squad activities,
        // so the overview and the detail screens show the same data.
        return Settings.getInstance().management;
    }

    @Override
    protected void bindViews() {
        View button1 = this.rootView.findViewById(R.id.squad_button1);
        View button2 = this.rootView.findViewById(R.id.squad_button2);
        View button3 = this.rootView.findViewById(R.id.squad_button3);
        View button4 = this.rootView.findViewById(R.id.squad_button4);

        // With null data all four buttons are hidden, since every visibility check returns false.
        button1.setVisibility(isButton1Visible() ? View.VISIBLE : View.GONE);
        button2.setVisibility(isButton2Visible() ? View.VISIBLE : View.GONE);
        button3.setVisibility(isButton3Visible() ? View.VISIBLE : View.GONE);
        button4.setVisibility(isButton4Visible() ? View.VISIBLE : View.GONE);

        // Labels and icons are set even on hidden buttons; the text helpers fall back to string
        // resources when data is null.
        TextView button1Text = button1.findViewById(R.id.squad_button1_link);
        button1Text.setText(getButton1Text());

        ((ImageView)button1.findViewById(R.id.squad_button1_icon)).setImageResource(R.drawable.ic_circled_administrator_black_36dp);
        TextView button2Text = button2.findViewById(R.id.squad_button2_link);
        button2Text.setText(getButton2Text());

        ((ImageView)button2.findViewById(R.id.squad_button2_icon)).setImageResource(R.drawable.ic_circled_user_black_36dp);
        TextView button3Text = button3.findViewById(R.id.squad_button3_link);
        button3Text.setText(getButton3Text());

        ((ImageView)button3.findViewById(R.id.squad_button3_icon)).setImageResource(R.drawable.ic_soccer_whistle_black_36dp);
        TextView button4Text = button4.findViewById(R.id.squad_button4_link);
        button4Text.setText(getButton4Text());

        ((ImageView)button4.findViewById(R.id.squad_button4_icon)).setImageResource(R.drawable.ic_location_on_black_36dp);
    }

    @Override
    protected void bindSeparators() {
        // Remove existing descriptions
        ViewGroup infoView = this.rootView.findViewById(R.id.squad_descriptions);
        infoView.removeAllViews();

        // Add one description per notice, with separators in between
        int index = 0;
        for (StringPair pair : ((MatchData) this.data).notices) {
            // Separators go only between entries, e.g. three notices give three sections and two
            // separators, and no notices leave the group empty.
            if (index > 0) {
                infoView.addView(getLayoutInflater().inflate(R.layout.fragment_squad_base_description_separator, infoView, false));
            }

            //noinspection ConstantConditions
            TextView section = (TextView) getLayoutInflater().inflate(R.layout.fragment_squad_base_description, infoView, false);
            setTextSection(section, pair.key, pair.value);
            infoView.addView(section);
            index++;
        }
    }

    @Override
    public void setupListView(LayoutInflater inflater) {
        super.setupListView(inflater);
        // Refreshes the content only after the base class has set up the list.
        updateContent(true);
    }

    private boolean isButton1Visible() {
        // Visible only with non-null data whose hasGoals is true; goals is the array
        // ManagersFragment lists.
        return this.data != null ? ((MatchData) this.data).hasGoals() : false;
    }

    private String getButton1Text() {
        return (this.data != null && !TextUtils.isEmpty(((MatchData) this.data).venue))
                ? ((MatchData) this.data).venue
                : getString(isButton2Visible() ? R.string.management_executive : R.string.management_overall);
    }

    private boolean isButton2Visible() {
        // Depends on cards, the array ExtendedManagersFragment lists; it also decides button 1's
        // fallback label.
        return this.data != null ? ((MatchData) this.data).hasCards() : false;
    }

    private String getButton2Text() {
        return (this.data != null && !TextUtils.isEmpty(((MatchData) this.data).referee))
                ? ((MatchData) this.data).referee
                : getString(R.string.management_extended);
    }

    private boolean isButton3Visible() {
        // Depends on substitutions, the array RefereesFragment pages through.
        return this.data != null ? ((MatchData) this.data).hasSubstitutions() : false;
    }

    private String getButton3Text() {
        return (this.data != null && !TextUtils.isEmpty(((MatchData) this.data).attendance))
                ? ((MatchData) this.data).attendance
                : getString(R.string.management_referees);
    }

    private boolean isButton4Visible() {
        // Depends on penalties, the venues GymListFragment pages through.
        return this.data != null ? ((MatchData) this.data).hasPenalties() : false;
    }

    private String getButton4Text() {
        return (this.data != null && !TextUtils.isEmpty(((MatchData) this.data).date))
                ? ((MatchData) this.data).date
                : getString(R.string.management_gyms);
    }

    //------------------------------------------------------------------------------------
}
