/*
 * List of store items under the JSON key data, with no paging block.
 */
package com.welratec.android.rest.pojo.response.common.purchasable_items;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PurchasableItemPojo {

    @SerializedName("data")
    private List<Datum> mData;

    public List<Datum> getData() {
        return mData;
    }

}
