/*
 * Writes debug and error lines to the Android log under the fixed tag "APP". Each line carries the
 * caller's class name and either a hash code or the object's toString text.
 */
package de.renritia;

import android.util.Log;

public class AppLog {
	public static void debug(Object obj, String tag, String message) {
		logInternal(obj.getClass(), obj.hashCode(), tag, message);
	}
	
	public static void debug(Class clazz, String tag, String message) {
		// Calls made with a class print 0 where an instance hash code would go.
		logInternal(clazz, 0, tag, message);
	}
	
	private static void logInternal(Class clazz, int hashCode, String tag, String message) {
		Log.d("APP", clazz.getName() + "@" + hashCode + " - " + tag + ": " + message);
	}
	
	public static void error(Object obj, String tag, String message) {
		Log.e("APP", obj.getClass().getName() + " (" + obj.toString() + ") - " + tag + ": " + message );
	}
}
