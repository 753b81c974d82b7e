/*
 * One page of full users as Gson reads it: the JSON data array fills the list, beside its
 * pagination block.
 */
package com.welratec.android.rest.pojo.response.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListFullUser {
    @SerializedName("data")
    private List<FullUser> listFullUser;
    private Pagination pagination;

    public List<FullUser> getListFullUser() {
        return listFullUser;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
