package com.welratec.android.rest.pojo.response.common.purchasable_items;

import com.google.gson.annotations.SerializedName;

/**
 * One store item: id is what the server knows it by, storeId the Play product id, name the price
 * label.
 */
public class Datum {

    @SerializedName("id")
    private Long mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("storeId")
    private String mStoreId;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getStoreId() {
        return mStoreId;
    }

}
