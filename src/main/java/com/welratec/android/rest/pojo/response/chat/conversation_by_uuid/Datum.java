/*
 * One message of a conversation page, read-only, holding the sender, the original and translated
 * text, the creation time, the uuid and the rating.
 */
package com.welratec.android.rest.pojo.response.chat.conversation_by_uuid;

/**
 * One stored message; stars is null until the user rates it.
 */
public class Datum {
    private String sender;
    private String text;
    private String translatedText;
    /**
     * Kept as the server's string; this class does no date parsing.
     */
    private String createdAt;
    private String uuid;
    private Double stars;

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUuid() {
        return uuid;
    }

    public Double getStars() {
        return stars;
    }
}
