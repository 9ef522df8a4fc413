/*
 * Lists the kinds a ChatMessage can have; both ChatMessage constructors start with TEXT.
 */
package net.cysadex.android.softphone.chat;

public enum ChatMessageType {
    TEXT,
    CALL,
    FILE,
    AUDIO_TEXT,
    AUDIO,
    VOICEMAIL,
    TRASNCRIPTION,
    FAX,
    UNKNOWN
}
