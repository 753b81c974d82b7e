package com.welratec.android.rest.pojo.response.auth;

import com.welratec.android.rest.pojo.response.user.User;

/**
 * The session: tokens plus the logged-in user; a psychic session is one whose user type is
 * "psychic".
 */
public class LogInResponse {
    private String accessToken;
    private String refreshToken;
    private User user;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isPsychic() {
        return user != null && "psychic".equals(user.getType());
    }
}
