package com.welratec.android.rest.pojo.response.question;

/**
 * Paging block of the question lists; total is an int because IdeasAdapter.setTotal takes one.
 */
public class Pagination {
    private int total;

    public int getTotal() {
        return total;
    }
}
