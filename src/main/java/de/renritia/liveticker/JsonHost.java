/*
 * Host of JsonDataTask: supplies the DataCache it fills and is told when loading ends.
 */
package de.renritia.liveticker;

import de.renritia.core.DataCache;

public interface JsonHost {

	public void onDataLoaded();
	
	public DataCache getLeague();
}
