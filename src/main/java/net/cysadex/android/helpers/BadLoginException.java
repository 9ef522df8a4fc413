/*
 * Checked exception type with no members of its own.
 */
package net.cysadex.android.helpers;

public class BadLoginException extends Exception {
}
