/*
 * Downloads and reloads the settings and their files in the background, then notifies the host on
 * the main thread whether or not the download worked.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppLog;
import de.renritia.core.Settings;

import java.io.IOException;

public class SettingsLoadTask extends AsyncTask<Void, Void, Void> {

	private SettingsHost listener;

	public SettingsLoadTask(SettingsHost listener) {
		this.listener = listener;
	}

	protected Void loadSettings(Void...params) {
		try {
			Settings.downloadSettings();
			Settings.reload();
			Settings.downloadFiles();
		} catch (IOException e) {
			AppLog.debug(this, "doInBackground", "Error retrieving settings, trying to load saved settings...");			
			e.printStackTrace();
			// On an IOException only reload runs, so the saved settings are used. If downloadFiles
			// was the step that failed, reload has already run once and runs again.
			Settings.reload();
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadSettings(params);
	}

	protected void onFinished(Void result) {
		listener.onSettingsLoaded();
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		onFinished(aVoid);
	}

}
