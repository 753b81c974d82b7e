package com.welratec.android.rest.pojo.response.chat;

import com.welratec.android.rest.pojo.response.user.User;

import java.util.List;

/**
 * One conversation of the list: its participants, its last message (null when empty) and whether
 * it was read.
 */
public class ConversationResponse {
    private String uuid;
    private List<User> participants;
    private Message message;
    private Boolean read;

    public String getUuid() {
        return uuid;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public Message getMessage() {
        return message;
    }

    public Boolean getRead() {
        return read;
    }
}
