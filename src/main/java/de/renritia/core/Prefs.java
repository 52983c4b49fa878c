/*
 * Wraps the app's default SharedPreferences in static typed getters and setters. Reads and writes
 * are keyed by string, and a null key makes setters do nothing and getters return the default.
 * JSON objects are stored as text under the key with "json" put in front, and string lists are
 * stored as one string joined with "~~~". Writes use apply, so they reach memory at once and are
 * saved to disk in the background. Every call needs Application.getInstance() to be set already.
 */
package de.renritia.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import de.renritia.activity.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {

    /**
     * The preferences are looked up again on each call through the Application instance, so this
     * fails if Application.onCreate has not run yet.
     */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
    }

    public static void putJson(String key, JSONObject value) {
        // The "json" prefix keeps JSON entries apart from plain strings; key "teams" is stored as
        // "jsonteams".
        putString("json" + key, value.toString());
    }

    public static JSONObject getJson(String key) {
        try {
            // A missing entry falls back to "{}" and so gives an empty object, and text that
            // cannot be parsed also gives an empty object, so callers never receive null.
            return new JSONObject(getString("json" + key, "{}"));

        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void removeKey(String key) {
        removeIfPresent(key);
    }

    public static void removeIfPresent(String key) {
        SharedPreferences prefs = getPrefs();
        // The contains check skips creating an editor when there is nothing to remove.
        if (prefs.contains(key))
            prefs.edit().remove(key).apply();
    }

    public static void putString(String key, String value) {
        // A null key is ignored silently, and the same guard is used in every typed accessor
        // below.
        if (key == null) return;
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        if (key == null) return defValue;
        return getPrefs().getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        if (key == null) return;
        getPrefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        if (key == null) return defValue;
        return getPrefs().getInt(key, defValue);
    }

    public static void putFloat(String key, float value) {
        if (key == null) return;
        getPrefs().edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        if (key == null) return defValue;
        return getPrefs().getFloat(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        if (key == null) return;
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (key == null) return defValue;
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putStringList(String key, List<String> stringList) {
        if (key == null) return;
        if (stringList == null) return;
        String[] stringArray = stringList.toArray(new String[stringList.size()]);
        // For example, ["a","b"] is stored as "a~~~b" and read back by getStringList.
        getPrefs().edit().putString(key, TextUtils.join("~~~", stringArray)).apply();
    }

    public static List<String> getStringList(String key, List<String> defList) {
        if (key == null) return defList;
        // When the key is absent, defList itself is returned rather than a parsed value.
        if (!getPrefs().contains(key)) return defList;
        String stringArrayString = getPrefs().getString(key, null);
        if (stringArrayString == null) return defList;
        // An empty list is stored as "", which split would read as one empty entry.
        if (stringArrayString.isEmpty()) return new ArrayList<>();
        String[] sArray = stringArrayString.split("~~~");
        // Arrays.asList gives a fixed-size list, so it is wrapped in an ArrayList to let
        // addToStringList and removeFromStringList change it.
        return new ArrayList<>(Arrays.asList(sArray));
    }

    public static boolean addToStringList(String key, String valueToAdd, List<String> defList) {
        if (key == null) return false;
        if (valueToAdd == null) return false;
        List<String> list = getStringList(key, defList);
        // A duplicate returns false without writing. A new value is appended, the list is written
        // back, and true is returned.
        if (list.contains(valueToAdd)) return false;
        list.add(valueToAdd);
        putStringList(key, list);
        return true;
    }

    public static void removeFromStringList(String key, String valueToRemove, List<String> defList) {
        if (key == null) return;
        if (valueToRemove == null) return;
        List<String> list = getStringList(key, defList);
        // List.remove drops only the first matching entry, and the list is written back even when
        // nothing was removed.
        if (list.contains(valueToRemove)) list.remove(valueToRemove);
        putStringList(key, list);
    }

    /**
     * Unlike the typed accessors, this has no null-key guard.
     */
    public static boolean contains(String key) {
        return getPrefs().contains(key);
    }
}
