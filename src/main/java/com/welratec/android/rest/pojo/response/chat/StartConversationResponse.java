/*
 * Response carrying only a conversation uuid; other reply fields are ignored.
 */
package com.welratec.android.rest.pojo.response.chat;

public class StartConversationResponse {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
