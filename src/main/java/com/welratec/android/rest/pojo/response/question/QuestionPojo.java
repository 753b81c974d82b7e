/*
 * Page of question items; Pagination here is this package's own class, not the purchasable_items
 * one.
 */
package com.welratec.android.rest.pojo.response.question;

import java.util.List;

public class QuestionPojo {
    private List<DataItem> data;
    private Pagination pagination;

    public List<DataItem> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
