/*
 * Host of TablesReloadTask: supplies its DataCache, builds the list adapters and is told when the
 * reload ends.
 */
package de.renritia.liveticker;

import de.renritia.core.DataCache;

public interface TablesView {

	public void setAdapters();
	
	public void onTablesReloaded();
	
	public DataCache getLeague();
}
