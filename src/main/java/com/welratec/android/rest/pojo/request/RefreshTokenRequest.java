/*
 * Wraps the refresh token as the only field of the body sent by UserInterface.refreshToken; it has
 * no @SerializedName, so Gson writes it under its field name.
 */
package com.welratec.android.rest.pojo.request;

public class RefreshTokenRequest {
    private final String refreshToken;

    public RefreshTokenRequest(String refreshToken){
        this.refreshToken = refreshToken;
    }
}
