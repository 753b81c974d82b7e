/*
 * Keeps only the pagination block of the reply; any other fields are dropped.
 */
package com.welratec.android.rest.pojo.response.chat;

import com.welratec.android.rest.pojo.response.common.purchasable_items.Pagination;

public class UnreadCountResponse {
    private Pagination pagination;

    public Pagination getPagination() {
        return pagination;
    }
}
