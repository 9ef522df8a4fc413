/*
 * Three constants, NONE, SINGLE and MULTIPLE, whose ordinal values are 0, 1 and 2.
 */
package net.cysadex.android.util;

/**
 * Selection modes
 */
public enum ESelectionMode {
    NONE, SINGLE, MULTIPLE
}
