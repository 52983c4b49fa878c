/*
 * Parses timestamps with a trailing "Z" or a "+hh:mm" offset into a Calendar. It uses one lazily
 * created, shared format and returns null on any failure.
 */
package de.renritia.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class DateParser {
    private static SimpleDateFormat mDateFormat;

    private static SimpleDateFormat getDateFormat() {
        if (mDateFormat == null) mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
        return mDateFormat;
    }

    public static Calendar parseDate(String str) {
        Calendar cal = GregorianCalendar.getInstance();
        // Turns "...:ssZ" into "...:ss+00:00", so in both accepted forms the offset colon sits at
        // index 22, ready for the cut below.
        str = str.replace("Z", "+00:00");
        try {
            // Drop the colon of the time zone offset so that the "Z" pattern accepts it
            str = str.substring(0, 22) + str.substring(23);
            cal.setTime(getDateFormat().parse(str));
            return cal;
        } catch (Exception e) {
            return null;
        }
    }
}
