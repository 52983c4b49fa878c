/*
 * Shows the app's about and imprint screen. The activity hosts AboutFragment, which fills its text
 * views from format strings and resource arrays indexed by the sport integer. When
 * Settings.isLoaded() returns true, it also fills the imprint section from Settings.getInstance(): a
 * fallback resource is used for empty texts, and optional contact rows are hidden when empty. The
 * fragment's options menu shares a store link for the app, or shows device details that can be
 * sent through a share chooser.
 */
package de.renritia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renritia.AppUtils;
import de.renritia.activity.fragments.BaseFragment;
import de.renritia.core.AppState;
import de.renritia.core.Settings;
import de.tustengern.app.R;

import java.util.Locale;

public class AboutActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation, not when the activity is recreated with saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AboutFragment.newInstance())
                    .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Built through BaseFragment.createInstance with the about layout and the about menu, so
     * newInstance is its only entry point.
     */
    public static class AboutFragment extends BaseFragment {

        public static AboutFragment newInstance() {
            return create(AboutFragment.class, R.layout.fragment_about, R.menu.about);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            // Schritt 2: Headline
            String headLine = String.format(Locale.getDefault(), getString(R.string.about_headLine2), getResources().getStringArray(R.array.global_sports)[getResources().getInteger(R.integer.sport)]);

            // Schritt 3: App Version
            String version = String.format(Locale.getDefault(), getString(R.string.about_version), AppUtils.getVersionName());

            // Schritt 4: Webadresse
            String about_website = String.format(Locale.getDefault(), getString(R.string.about_website_text), getResources().getStringArray(R.array.global_sports_websites)[getResources().getInteger(R.integer.sport)]);

            // Schritt 5: Copyright
            String about_copyright = String.format(Locale.getDefault(), getString(R.string.about_copyright), AppUtils.getCurrentYear());

            ((TextView) v.findViewById(R.id.about_headLine2)).setText(headLine);

            ((TextView) v.findViewById(R.id.about_website)).setText(about_website);

            ((TextView) v.findViewById(R.id.about_copyright)).setText(about_copyright);

            ((TextView) v.findViewById(R.id.about_version)).setText(version);

            // Schritt 6: techmail
            String techmail = String.format(Locale.getDefault(), getString(R.string.about_imprint_tech_email), getResources().getStringArray(R.array.global_sports_websites)[getResources().getInteger(R.integer.sport)]);

            ((TextView) v.findViewById(R.id.about_imprint_tech_email)).setText(techmail);

            // When Settings.isLoaded() returns false, only the resource-based texts above are set,
            // and the imprint views keep whatever the layout holds.
            if (!Settings.isLoaded()) {

                return v;
            }

            ((TextView) v.findViewById(R.id.about_headLine1)).setText(Settings.getInstance().app_name);

            ((TextView) v.findViewById(R.id.about_imprint_company)).setText(Settings.getInstance().imprint_company);

            ((TextView) v.findViewById(R.id.about_imprint_address)).setText(Settings.getInstance().imprint_address);

            // Impressum: Verantwortlichkeit
            String imprint_represented = Settings.getInstance().imprint_represented;
            // TextUtils.isEmpty is true for both null and "", so a missing setting also falls back
            // to the resource default. The two disclaimer fields below follow the same rule.
            String about_imprint_represented = TextUtils.isEmpty(imprint_represented) ? getString(R.string.about_imprint_represented_default) : imprint_represented;
            ((TextView) v.findViewById(R.id.about_imprint_represented)).setText(about_imprint_represented);


            // Impressum: Haftungsausschluss
            String imprint_disclaimer = Settings.getInstance().imprint_disclaimer;
            String about_disclaimer = TextUtils.isEmpty(imprint_disclaimer) ? getString(R.string.about_disclaimer_text) : imprint_disclaimer;
            ((TextView) v.findViewById(R.id.about_disclaimer)).setText(about_disclaimer);


            // Impressum: Haftungsausschluss für Links
            String imprint_disclaimer_links = Settings.getInstance().imprint_disclaimer_links;
            String about_disclaimer_links = TextUtils.isEmpty(imprint_disclaimer_links) ? getString(R.string.about_disclaimer_links_text) : imprint_disclaimer_links;
            ((TextView) v.findViewById(R.id.about_disclaimer_links)).setText(about_disclaimer_links);

            // These optional fields have no fallback text. Each one controls whether its own row
            // is shown.
            String imprint_phone = Settings.getInstance().imprint_phone;
            String imprint_email = Settings.getInstance().imprint_email;
            String own_web_site = Settings.getInstance().own_web_site;
            String imprint_supervisory = Settings.getInstance().imprint_supervisory;
            String imprint_register = Settings.getInstance().imprint_register;
            String imprint_vat = Settings.getInstance().imprint_vat;

            // A row with a value is set VISIBLE explicitly, and an empty one is set GONE so that
            // it takes no space. For example, an empty phone hides the whole phone row, and the
            // rows below work the same way.
            if (!TextUtils.isEmpty(imprint_phone)) {
                ((TextView) v.findViewById(R.id.about_imprint_phone)).setText(imprint_phone);
                v.findViewById(R.id.about_imprint_phone_row).setVisibility(View.VISIBLE);

            } else {
                v.findViewById(R.id.about_imprint_phone_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(imprint_email)) {
                ((TextView) v.findViewById(R.id.about_imprint_email)).setText(imprint_email);
                v.findViewById(R.id.about_imprint_email_row).setVisibility(View.VISIBLE);

            } else {
                v.findViewById(R.id.about_imprint_email_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(own_web_site)) {
                ((TextView) v.findViewById(R.id.about_imprint_www)).setText(own_web_site);
                v.findViewById(R.id.about_imprint_www_row).setVisibility(View.VISIBLE);

            } else {
                v.findViewById(R.id.about_imprint_www_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(imprint_supervisory)) {
                ((TextView) v.findViewById(R.id.about_imprint_supervisory)).setText(imprint_supervisory);
                v.findViewById(R.id.about_imprint_supervisory_row).setVisibility(View.VISIBLE);

            } else {
                v.findViewById(R.id.about_imprint_supervisory_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(imprint_register)) {
                ((TextView) v.findViewById(R.id.about_imprint_register)).setText(imprint_register);
                v.findViewById(R.id.about_imprint_register_row).setVisibility(View.VISIBLE);

            } else {
                v.findViewById(R.id.about_imprint_register_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(imprint_vat)) {
                ((TextView) v.findViewById(R.id.about_imprint_vat)).setText(imprint_vat);
                v.findViewById(R.id.about_imprint_vat_row).setVisibility(View.VISIBLE);

            } else {
                v.findViewById(R.id.about_imprint_vat_row).setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Without an attached activity the item is not handled, because both actions need the
            // activity for the package name or the dialog.
            if (getActivity() == null) return false;

            switch (item.getItemId()) {

                case R.id.action_share_app:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // FLAG_ACTIVITY_NEW_DOCUMENT lets the chosen share target open as its own
                    // document in the recent-apps list.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getAppName() + " App");

                    // The share text is filled with the app name, a Play Store link formatted with
                    // this app's package name, and an App Store link formatted with the
                    // apple_app_id setting.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.dialog_share_app_text), AppUtils.getAppName(), String.format(getString(R.string.weblink_playstore2), getActivity().getPackageName()), String.format(getString(R.string.weblink_appstore), Settings.getInstance().apple_app_id)));

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share_app_text)));

                    return true;

                case R.id.action_deviceinfo:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The Send button calls buildDeviceInfo again when clicked, so the text sent
                    // is built at that moment rather than copied from the dialog.
                    builder.setMessage(buildDeviceInfo())
                            .setTitle(R.string.dialog_deviceinfo)
                            .setCancelable(true)
                            .setNeutralButton(getString(R.string.dialog_send), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_deviceinfo));
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo());

                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_deviceinfo_share_text)));
                                }
                            })
                            .setPositiveButton(getString(R.string.dialog_ok), null);
                    AlertDialog alert = builder.create();
                    alert.show();

                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        private String buildDeviceInfo() {
            // %d needs an integer version code. If AppState.uuid has not been set, %s prints
            // "null", giving a text like "UUID: null\nApp Version: 42\nAndroid: 13".
            return String.format(AppUtils.getLocale(), "UUID: %s\nApp Version: %d\nAndroid: %s", AppState.uuid, AppUtils.getVersionCode(), Build.VERSION.RELEASE);
        }
    }
}
