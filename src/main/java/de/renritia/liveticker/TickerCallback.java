/*
 * Callback supplying a DataCache through getLeague and receiving onCancel.
 */
package de.renritia.liveticker;

import de.renritia.core.DataCache;

public interface TickerCallback {
    DataCache getLeague();
    void onCancel();
}
