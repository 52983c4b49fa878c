/*
 * The settings: notifications (changing them registers the device again), quiet hours, display,
 * crash reports, the result service's login, and the request to become a live tickerer.
 */
package de.renritia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.fragment.app.DialogFragment;

import de.renritia.fcm.FCMController;
import de.renritia.liveticker.AdminStatusCallback;
import de.renritia.liveticker.LiveTickerAdminTask;
import de.renritia.widget.dialog.LiveTickerAdminDialog;
import de.tustengern.app.R;

public class SettingsActivity extends ToolbarActivity implements LiveTickerAdminDialog.LiveTickerAdminListener, AdminStatusCallback {

	private SettingsFragment settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.menu_settings);
		settings = new SettingsFragment();
		getFragmentManager().beginTransaction().replace(R.id.container, settings).commit();
		getFragmentManager().executePendingTransactions();
		new LiveTickerAdminTask(this).execute();
	}

	private void showAdminStatus(int status) {
		Preference admin = settings.findPreference(getString(R.string.pref_key_request_liveticker_admin));
		if (admin != null) {
			admin.setSummary(status);
		}
	}

	@Override
	public void onSucceeded(DialogFragment modal) {
		showAdminStatus(R.string.pref_admin_status_requested);
		new LiveTickerAdminTask(this).execute();
	}

	@Override
	public void onFailed(DialogFragment modal) {
		showAdminStatus(R.string.pref_admin_status_pending);
	}

	@Override
	public void onCancelled(DialogFragment modal) {
	}

	@Override
	public void onActive() {
		showAdminStatus(R.string.pref_admin_status_active);
	}

	@Override
	public void onPending() {
		showAdminStatus(R.string.pref_admin_status_pending);
	}

	@Override
	public void onForbidden() {
		showAdminStatus(R.string.pref_admin_status_forbidden);
	}

	@Override
	public void onNotFound() {
		showAdminStatus(R.string.pref_admin_status_none);
	}

	@Override
	public void onUnknownStatus() {
		showAdminStatus(R.string.pref_admin_status_none);
	}

	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			findPreference(getString(R.string.pref_key_request_liveticker_admin)).setOnPreferenceClickListener(preference -> {
				LiveTickerAdminDialog dialog = LiveTickerAdminDialog.newInstance();
				dialog.show(((SettingsActivity) getActivity()).getSupportFragmentManager(), dialog.getClass().getSimpleName());
				return true;
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// The server sends pushes by these preferences
			for (int notificationKey : new int[] { R.string.pref_key_enable_notifications, R.string.pref_key_enable_news_notifications,
					R.string.pref_key_enable_ticker_notifications, R.string.pref_key_enable_relocation_notifications,
					R.string.pref_key_enable_notifications_list, R.string.pref_key_other_teams_notifications }) {
				if (getString(notificationKey).equals(key)) {
					FCMController.registerDevice();
				}
			}
		}
	}
}
