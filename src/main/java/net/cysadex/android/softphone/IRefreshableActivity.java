/*
 * A contract for screens that can be refreshed on demand, with two event-key constants.
 */
package net.cysadex.android.softphone;

public interface IRefreshableActivity {

    String EVENT_KEY_MY_PICTURE = "EVENT_KEY_MY_PICTURE";
    String EVENT_KEY_CONTACT_PICTURE = "EVENT_KEY_CONTACT_PICTURE";
    void refreshMe (String extra);
}
