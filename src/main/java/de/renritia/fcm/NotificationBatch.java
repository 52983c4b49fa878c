/*
 * Mutable holder for the games and raw JSON objects gathered for one group; both public lists
 * start out empty.
 */
package de.renritia.fcm;

import java.util.ArrayList;

import org.json.JSONObject;

import de.renritia.model.Game;

public class NotificationBatch {
    public ArrayList<Game> games = new ArrayList<>();
    public ArrayList<JSONObject> jsonObjects = new ArrayList<>();

    public void addGame(Game game) {
        games.add(game);
    }
    public void addJson(JSONObject json) {
        jsonObjects.add(json);
    }
}
