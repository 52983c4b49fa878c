/*
 * Holds app-wide mutable values as public static fields that any class reads and writes directly,
 * with nothing persisted here.
 */
package de.renritia.core;

import de.renritia.model.Game;

public class AppState {
    public static boolean sessionActive;
    public static String uuid;
    public static boolean sponsorBannerShown;
    public static int sponsorMinimumVisibility;
    public static long loadingSponsorShowingTime;
    public static Game currentMatch;
}
