package com.welratec.android.rest.pojo.response.user;

/**
 * Paging block of the psychics list; total is an int because the adapter takes one.
 */
public class Pagination {
    private int total;

    public int getTotal() {
        return total;
    }
}
