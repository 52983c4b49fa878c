/*
 * Holds app-wide mutable values as public static fields that any class reads and writes directly,
 * with nothing persisted here.
 */
package de.renritia.core;

import de.renritia.model.Game;

public class AppState {
    public static boolean sessionActive;
    public static String uuid;
    public static boolean notificationsEnabled;
    public static int selectedSport;
    public static long lastSyncTime;
    public static Game currentMatch;
}
