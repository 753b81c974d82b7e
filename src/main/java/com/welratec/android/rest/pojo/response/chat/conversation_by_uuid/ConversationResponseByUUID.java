package com.welratec.android.rest.pojo.response.chat.conversation_by_uuid;

import com.welratec.android.rest.pojo.response.common.purchasable_items.Pagination;

import java.util.List;

/**
 * A page of a conversation's messages; conversation is its uuid, or null when none exists yet.
 */
public class ConversationResponseByUUID {
    private String conversation;
    private List<Datum> data;
    private Pagination pagination;

    public String getConversation() {
        return conversation;
    }

    public List<Datum> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
