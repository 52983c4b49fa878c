/*
 * Shows a staff member like a player, putting an education row before the inherited vita rows and
 * never showing a statistics card.
 */
package de.renritia.activity.fragments;

import de.renritia.model.Advisor;
import de.tustengern.app.R;

public class StaffFragment extends PlayerFragment {
    @Override
    protected void appendVita(StringBuilder sb) {
        appendRow(sb, R.string.staff_education, ((Advisor)player).education);
        super.appendVita(sb);
    }

    @Override
    protected String reloadImage() {
        return null;
    }
}
