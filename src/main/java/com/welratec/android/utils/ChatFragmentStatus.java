/*
 * Mutable holder with public fields pairing an active flag with a conversation UUID string.
 */
package com.welratec.android.utils;

public class ChatFragmentStatus {

    public boolean isActive;
    public String conversationUUID;

}
