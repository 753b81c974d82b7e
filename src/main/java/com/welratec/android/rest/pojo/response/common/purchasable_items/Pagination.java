/*
 * Gson model for the paging block of a list response: limit, offset and total count. They are
 * boxed Long values, so an absent key reads as null rather than 0.
 */
package com.welratec.android.rest.pojo.response.common.purchasable_items;

import com.google.gson.annotations.SerializedName;

public class Pagination {

    @SerializedName("limit")
    private Long mLimit;
    @SerializedName("offset")
    private Long mOffset;
    @SerializedName("total")
    private Long mTotal;

    public Long getLimit() {
        return mLimit;
    }

    public void setLimit(Long limit) {
        mLimit = limit;
    }

    public Long getOffset() {
        return mOffset;
    }

    public void setOffset(Long offset) {
        mOffset = offset;
    }

    public Long getTotal() {
        return mTotal;
    }

    public void setTotal(Long total) {
        mTotal = total;
    }

}
