/*
 * Lazily creates and returns one shared SettingsDefaults, typed as DataCache, without adding
 * state.
 */
package de.renritia.core;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class SettingsDefaults extends DataCache {
    private static SettingsDefaults instance = null;

    public static DataCache getInstance() {
        if (instance == null) instance = new SettingsDefaults();
        return instance;
    }

    protected SettingsDefaults() {
    }
}
