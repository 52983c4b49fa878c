/*
 * Answers each query with a cursor of the same four columns, holding one calendar row only when
 * the path starts with /calendars, and keeps every inserted event in a static map that tests read
 * directly. Insert stores a copy of the values under a new id and returns the URI with that id
 * appended. Update and delete find the event by the id parsed from the URI's last segment, and
 * return 1 on a hit or 0 when no event has that id.
 */
package de.renritia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the device's calendar in the tests: one visible calendar, and the events that the app
 * inserts, updates and deletes, kept by id.
 */
public class DeviceCalendar extends ContentProvider {

    /**
     * Static so that tests read it without a provider handle; the linked map keeps insertion
     * order, so iteration yields the first inserted event first.
     */
    public static final Map<Long, ContentValues> EVENTS = new LinkedHashMap<>();
    /**
     * onCreate clears the map but not this counter, so ids keep rising while the class stays
     * loaded and a new event never reuses an earlier id.
     */
    private static long nextId = 1;

    @Override
    public boolean onCreate() {
        EVENTS.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "visible", "ownerAccount" });
        if (uri.getPath().startsWith("/calendars")) {
            // Values are strings; id 7 is the CALENDAR_ID that DetailActivityTest expects on the
            // inserted event.
            cursor.addRow(new Object[] { "7", "Family", "1", "me@example.org" });
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        EVENTS.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues event = EVENTS.get(ContentUris.parseId(uri));
        if (event == null) {
            return 0;
        }
        // Keys in the new values overwrite stored ones, and keys they lack keep their old values.
        event.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return EVENTS.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
