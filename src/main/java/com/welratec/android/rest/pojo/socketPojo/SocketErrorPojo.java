/*
 * Gson model for an error sent over the socket: a client id, a numeric code and an info text. It
 * extends Throwable, so an instance can be thrown or passed wherever an error object is expected.
 */
package com.welratec.android.rest.pojo.socketPojo;

import com.google.gson.annotations.SerializedName;

public class SocketErrorPojo extends Throwable {

    @SerializedName("clientId")
    private String mClientId;
    @SerializedName("code")
    private Long mCode;
    @SerializedName("info")
    private String mInfo;

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public Long getCode() {
        return mCode;
    }

    public void setCode(Long code) {
        mCode = code;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

}
