/*
 * User with profile; Java serialization of it needs User and Profile to be serializable too, and
 * only profile has a setter.
 */
package com.welratec.android.rest.pojo.response.user;

import java.io.Serializable;

public class FullUser implements Serializable {
    private User user;
    private Profile profile;

    public User getUser() {
        return user;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
