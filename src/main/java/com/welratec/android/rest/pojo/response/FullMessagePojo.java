/*
 * Mutable model of one chat message, built through whichever of three constructors fits the fields
 * the source has, then adjusted through setters.
 */
package com.welratec.android.rest.pojo.response;

/**
 * One chat row as shown by the chat adapters; timeL (epoch millis) groups rows under day headers.
 */
public class FullMessagePojo {
    private String sender;
    private String text;
    private String translatedText;
    private String time;
    private String uuid;
    /**
     * Nullable Double, so a message without a rating can hold null rather than 0.
     */
    private Double stars;
    /**
     * Epoch-millis counterpart of time; this class never derives one from the other, so callers
     * must keep both in step.
     */
    private long timeL;
    private String name;

    /**
     * Leaves every reference field null and timeL at 0.
     */
    public FullMessagePojo() {
    }

    /**
     * Leaves translatedText, uuid, stars and name null.
     */
    public FullMessagePojo(String sender, String text, String time, long timeL) {
        this.sender = sender;
        this.text = text;
        this.time = time;
        this.timeL = timeL;
    }

    /**
     * Leaves stars and name null.
     */
    public FullMessagePojo(String sender, String text, String translatedText, String time, String uuid, long timeL) {
        this.sender = sender;
        this.text = text;
        this.translatedText = translatedText;
        this.time = time;
        this.uuid = uuid;
        this.timeL = timeL;
    }

    public FullMessagePojo(String sender, String text, String translatedText, String time, String uuid, Double stars, long timeL, String name) {
        this.sender = sender;
        this.text = text;
        this.translatedText = translatedText;
        this.time = time;
        this.uuid = uuid;
        this.stars = stars;
        this.timeL = timeL;
        this.name = name;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Double getStars() {
        return stars;
    }

    public void setStars(Double stars) {
        this.stars = stars;
    }

    public void setTimeL(long timeL) {
        this.timeL = timeL;
    }

    /**
     * The only getter for timeL; there is no getTimeL.
     */
    public long getTimeLongForHeader() {
        return timeL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
