/*
 * Text and creation time of a message; createdAt stays an unparsed string.
 */
package com.welratec.android.rest.pojo.response.chat;

public class Message {
    private String text;
    private String createdAt;

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
