package com.welratec.android.rest.pojo.response.common.get_earnings_pojo;

import com.google.gson.annotations.SerializedName;
import com.welratec.android.rest.pojo.response.user.User;

/**
 * One earning: the paying user, the purchased item (its name is the price) and when it was paid.
 */
public class Datum {

    @SerializedName("createdAt")
    private String mCreatedAt;
    @SerializedName("item")
    private com.welratec.android.rest.pojo.response.common.purchasable_items.Datum mItem;
    @SerializedName("user")
    private User mUser;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public com.welratec.android.rest.pojo.response.common.purchasable_items.Datum getItem() {
        return mItem;
    }

    public User getUser() {
        return mUser;
    }

}
