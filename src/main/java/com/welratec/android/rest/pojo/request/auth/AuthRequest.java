/*
 * Auth request body: the two-argument form carries email and password and leaves gender and name
 * null, while the four-argument form takes password before email.
 */
package com.welratec.android.rest.pojo.request.auth;

public class AuthRequest {
    private String email;
    private String password;
    private String gender;
    private String name;

    public AuthRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public AuthRequest(String password, String email, String gender, String name) {
        this.password = password;
        this.email = email;
        this.gender = gender;
        this.name = name;
    }
}
