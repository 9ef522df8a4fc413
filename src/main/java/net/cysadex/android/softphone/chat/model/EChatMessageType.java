/*
 * Kinds of UI message, chosen by UIChatMessage from its ChatMessage fields.
 */
package net.cysadex.android.softphone.chat.model;

public enum EChatMessageType
{
    FILE, AUDIO, TEXT, CALL, INFO
}
