/*
 * Plain Gson model for the "links" JSON object: mAndroid and mIos take the "android" and "ios"
 * keys, and each stays null when its key is absent.
 */
package com.welratec.android.rest.pojo.response.common.list_of_supported_versions;

import com.google.gson.annotations.SerializedName;

public class Links {

    @SerializedName("android")
    private String mAndroid;
    @SerializedName("ios")
    private String mIos;

    public String getAndroid() {
        return mAndroid;
    }

    public void setAndroid(String android) {
        mAndroid = android;
    }

    public String getIos() {
        return mIos;
    }

    public void setIos(String ios) {
        mIos = ios;
    }

}
