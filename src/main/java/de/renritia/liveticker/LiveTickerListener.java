package de.renritia.liveticker;

import de.renritia.model.PlayerRoster;
import de.renritia.model.TickerEvent;

import java.util.ArrayList;

/**
 * Listener for live ticker updates.
 */
public interface LiveTickerListener {

    /**
     * The game state has changed.
     *
     * @param liveTickerID     The ID of the live ticker.
     * @param actions          The list of game actions.
     * @param newActions       The list of new game actions.
     * @param players          The players.
     * @param goalsHome        The number of home goals.
     * @param goalsGuests      The number of guest goals.
     * @param goalsHomeHalf    The home goals at half time.
     * @param goalsGuestsHalf  The guest goals at half time.
     * @param gameDuration     How long the game is running.
     * @param lastUpdatedTime  The time the live ticker has been updated the last time.
     * @param lastUpdatedHints The hints about the modified time.
     */
    void onGameChanged(int liveTickerID, ArrayList<TickerEvent> actions, ArrayList<TickerEvent> newActions, PlayerRoster players,
                       int goalsHome, int goalsGuests, int goalsHomeHalf, int goalsGuestsHalf, int gameDuration,
                       long lastUpdatedTime, String lastUpdatedHints, boolean canUseEndingTime, boolean isFull, boolean isFinished);

    /**
     * Asks the receiver to reload the ticker data; no arguments are passed.
     */
    void onRefresh();
}
