/*
 * Empty final class with no members; it cannot be subclassed.
 */
package de.renritia;

public final class AppConstants {
}
