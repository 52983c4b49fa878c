/*
 * Notified by SettingsLoadTask once settings are loaded, either from a download or from the saved
 * copy.
 */
package de.renritia.liveticker;

public interface SettingsHost {

	public void onSettingsLoaded();
}
