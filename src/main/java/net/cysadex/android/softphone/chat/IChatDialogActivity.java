/*
 * Callbacks for receiving v2t text, one for streamed pieces and one for the final text.
 */
package net.cysadex.android.softphone.chat;

public interface IChatDialogActivity {

    public abstract void v2tStreamingReceiveText(String text);
    public abstract void v2tStreamingReceiveTextFinal(String text);
}
