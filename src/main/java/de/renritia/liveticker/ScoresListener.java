/*
 * Receives LiveTickerScoresTask results and supplies the cache it updates.
 */
package de.renritia.liveticker;

import de.renritia.core.DataCache;

public interface ScoresListener {
    void onResponse(int responseCode);
    void onCancelled();

    DataCache getData();
}
