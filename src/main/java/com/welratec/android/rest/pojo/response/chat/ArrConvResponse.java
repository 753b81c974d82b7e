/*
 * One page of conversations plus its paging block; with no setters or constructor, both fields
 * stay null unless they are filled reflectively.
 */
package com.welratec.android.rest.pojo.response.chat;

import com.welratec.android.rest.pojo.response.common.purchasable_items.Pagination;

import java.util.List;

public class ArrConvResponse {
    private List<ConversationResponse> data;
    private Pagination pagination;

    public List<ConversationResponse> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
