/*
 * Password reset body built either from an email alone, or from password, email and pin in that
 * argument order; unset fields stay null.
 */
package com.welratec.android.rest.pojo.request.auth;

public class ResetPassRequest {
    private String email;
    private String password;
    private String pin;

    public ResetPassRequest(String email) {
        this.email = email;
    }

    public ResetPassRequest(String password, String email, String pin) {
        this.password = password;
        this.email = email;
        this.pin = pin;
    }
}
