/*
 * Request body for rating a chat message, holding a star count, an OS name or both. Each
 * single-argument constructor leaves the other field null, and Gson omits null fields by default,
 * so only the fields that were set reach the JSON.
 */
package com.welratec.android.rest.pojo.request.chat;

import com.google.gson.annotations.SerializedName;

public class ChatVsCommonRequest {

    /**
     * For example, new ChatVsCommonRequest(5) serializes to {"stars":5}, because os stays null.
     */
    public ChatVsCommonRequest(Integer stars, String os) {
        this.stars = stars;
        this.os = os;
    }

    public ChatVsCommonRequest(String os) {
        this.os = os;
    }

    public ChatVsCommonRequest(Integer stars) {
        this.stars = stars;
    }

    @SerializedName("stars")
    private Integer stars;
    @SerializedName("os")
    private String os;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public Integer getStars() {
        return stars;
    }

    public void setStars(Integer stars) {
        this.stars = stars;
    }
}
