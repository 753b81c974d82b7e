/*
 * One page of earnings with its paging block; SerializedName maps the JSON keys data and
 * pagination onto the m-prefixed fields, so renaming the fields keeps the mapping.
 */
package com.welratec.android.rest.pojo.response.common.get_earnings_pojo;

import com.google.gson.annotations.SerializedName;
import com.welratec.android.rest.pojo.response.common.purchasable_items.Pagination;

import java.util.List;

public class EarningsPojo {

    @SerializedName("data")
    private List<Datum> mData;
    @SerializedName("pagination")
    private Pagination mPagination;

    public List<Datum> getData() {
        return mData;
    }

    public Pagination getPagination() {
        return mPagination;
    }

}
