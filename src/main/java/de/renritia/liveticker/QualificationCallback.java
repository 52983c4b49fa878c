/*
 * Told by QualificationSaveTask which team was saved and whether the download succeeded.
 */
package de.renritia.liveticker;

import de.renritia.model.KeyValue;

public interface QualificationCallback {

	public void onQualificationSaved(KeyValue team, boolean success);
}
