/*
 * Host of CalendarReloadTask: supplies the DataCache it fills and is told when the reload ends.
 */
package de.renritia.liveticker;

import de.renritia.core.DataCache;

public interface CalendarView {

	public void onCalendarReloaded();
	
	public DataCache getLeague();
}
