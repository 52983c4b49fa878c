/*
 * Hosts the management section: it shows a SquadOverviewFragment in its container, titles itself
 * from Settings when a section text is set, and starts one of four squad activities from button
 * handlers. Each started activity receives the shared management data from Settings as an intent
 * extra, and the up arrow is routed to the normal back behaviour.
 */
package de.renritia.activity.management;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import de.renritia.activity.ToolbarActivity;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.management.squad.SquadOverviewFragment;
import de.renritia.core.Settings;
import de.tustengern.app.R;

public class ManagementActivity extends ToolbarActivity {

    //------------------------------------------------------------------------------------
    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management);

        // Set page title
        if (!TextUtils.isEmpty(Settings.getInstance().management_section_text))
            setTitle(Settings.getInstance().management_section_text);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation, because after recreation the fragment manager restores the
        // existing fragment and a second replace would discard it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, BaseFragment.create(SquadOverviewFragment.class, R.layout.fragment_squad_base, 0))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each handler is public and takes a View, the signature a layout onClick attribute needs; the
     * handlers differ only in the activity class they open.
     */
    public void OnClickSquadButton1(View view) {
        openSquadActivity(SquadManagersActivity.class);
    }

    public void OnClickSquadButton2(View view) {
        openSquadActivity(SquadManagersExtendedActivity.class);
    }

    public void OnClickSquadButton3(View view) {
        openSquadActivity(SquadRefereesActivity.class);
    }

    public void OnClickSquadButton4(View view) {
        openSquadActivity(SquadGymsActivity.class);
    }

    private void openSquadActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // The extra key is the package name plus ".squad", so any reader of this extra must build
        // the same string.
        intent.putExtra(getPackageName() + ".squad", Settings.getInstance().management);
        startActivity(intent);
    }

    //------------------------------------------------------------------------------------
}
