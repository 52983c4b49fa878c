package de.renritia.liveticker;

import de.renritia.core.DataCache;

/**
 * Callbacks of the calendar synchronization task.
 */
public interface CalendarCallback {
    /**
     * Is called after the task has deleted or unlinked a calendar.
     */
    void onDeleted();

    /**
     * Is called after the task has created a calendar.
     */
    void onCreated();

    /**
     * Is called after the task has updated a calendar.
     */
    void onUpdated();

    /**
     * Returns the league whose calendar is deleted or unlinked.
     *
     * @return The related league.
     */
    DataCache getLeague();
}
