/*
 * Carries the fields of one incoming push message: sender, text, type, conversation id and a badge
 * count. The four strings can be replaced through setters. The badge is fixed by the constructor
 * and read as a public final field. toString lists the four strings and leaves out the badge.
 */
package com.welratec.android.firebase;

public class FcmBody {
    /**
     * Public and final, so readers use the field directly and it cannot change after construction.
     */
    public final int badge;
    private String sender;
    private String message;
    private String type;
    private String conversation;

    public FcmBody(String sender, String message, String type, String conversation, int badge) {
        this.sender = sender;
        this.message = message;
        this.type = type;
        this.conversation = conversation;
        this.badge = badge;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setConversation(String conversation) {
        this.conversation = conversation;
    }

    public String getConversation() {
        return conversation;
    }

    @Override
    public String toString() {
        return
                "FcmBody{" +
                        "sender = '" + sender + '\'' +
                        ",message = '" + message + '\'' +
                        ",type = '" + type + '\'' +
                        ",conversation = '" + conversation + '\'' +
                        "}";
    }
}
