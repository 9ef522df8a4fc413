/*
 * Gathers constants shared by the network code: command key strings, a port number named
 * pushAppServerPortSSL and a private static PushAppHelper field. It has no methods and keeps no
 * state beyond that field.
 */
package net.cysadex.android.util.network;

import net.cysadex.android.helpers.PushAppHelper;

public class NetworkUtil {
    /**
     * These keys are public static final strings, so they are compile-time constants inlined into
     * every class that reads them, and code that matches a key compares the string value rather
     * than the constant's name.
     */
    public static final String COMMAND_KEY_CREATE_CHANNEL = "COMMAND_KEY_CREATE_CHANNEL";
    public static final String COMMAND_KEY_CONTACTS = "COMMAND_KEY_CONTACTS";
    public static final String COMMAND_KEY_TIMELINE = "COMMAND_KEY_TIMELINE";
    public static final String COMMAND_KEY_OPEN = "COMMAND_KEY_OPEN";
    public static final String COMMAND_KEY_OPEN_FORSTAR = "COMMAND_KEY_OPEN_FORSTAR";
    public static final String COMMAND_KEY_LAST10CALLS = "COMMAND_KEY_LAST10CALLS";
    public static final String COMMAND_KEY_SENDSTATS = "COMMAND_KEY_SENDSTATS";
    public static final String COMMAND_KEY_ALL_READ = "COMMAND_KEY_ALL_READ";
    public static final String COMMAND_KEY_STAR_CONV = "COMMAND_KEY_STAR_CONV";
    public static final String COMMAND_KEY_MUTE_CONV = "COMMAND_KEY_MUTE_CONV";
    public static final String COMMAND_KEY_UNMUTE_CONV = "COMMAND_KEY_MUTE_CONV";
    public static final String COMMAND_KEY_LEAVE = "COMMAND_KEY_LEAVE";
    public static final String COMMAND_KEY_SET_CHANNEL_NAME = "COMMAND_KEY_ADD_PEOPLE";
    public static final String COMMAND_KEY_ADD_PEOPLE = "COMMAND_KEY_ADD_PEOPLE";
    public static final String COMMAND_KEY_REMOVE_PEOPLE = "COMMAND_KEY_ADD_PEOPLE";
    public static final String COMMAND_KEY_ADD_FAVORITES = "COMMAND_KEY_ADD_FAVORITES";
    public static final String COMMAND_KEY_REMOVE_FAVORITES = "COMMAND_KEY_REMOVE_FAVORITES";
    public static final String COMMAND_KEY_FAVORITES = "COMMAND_KEY_FAVORITES";
    public static final String COMMAND_KEY_DELETE_MESSAGE = "COMMAND_KEY_DELETE_MESSAGE";
    private static PushAppHelper INSTANCE = null;
    /**
     * As a compile-time constant, this value is copied into the classes that read it, so those
     * classes must be recompiled when it changes.
     */
    public static final int pushAppServerPortSSL = 5563;

}
