package com.welratec.android.rest.pojo.response.question;

/**
 * A question category or a question: its id and its text.
 */
public class DataItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
