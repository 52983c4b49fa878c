/*
 * Runs Settings.downloadFile for one team and key in the background, then hands the team and the
 * Boolean result to the callback on the main thread.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.core.Settings;
import de.renritia.model.KeyValue;

public class QualificationSaveTask extends AsyncTask<Void, Void, Boolean> {
	
	private QualificationCallback listener;

	private KeyValue team;

	private String key;

	public QualificationSaveTask(QualificationCallback listener, String key, KeyValue team) {
		this.listener = listener;
		this.key = key;
		this.team = team;
	}

	protected Boolean saveInBackground(Void... params) {
		// The result is passed through unchanged as the success flag.
		return Settings.downloadFile(team, key);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return saveInBackground(params);
	}

	protected void onSaved(Boolean success) {
		listener.onQualificationSaved(team, success);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		onSaved(aBoolean);
	}

}
