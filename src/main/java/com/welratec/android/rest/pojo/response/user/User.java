/*
 * Account fields of a user as read from a response. Only name and last name have setters, so the
 * other fields change only when a new object is read. Serializable lets Java serialization copy it
 * whole.
 */
package com.welratec.android.rest.pojo.response.user;

import java.io.Serializable;

public class User implements Serializable {
    private String uuid;
    private String name;
    private String lastName;
    private String email;
    private String avatar;
    /**
     * Primitive int, so a missing key leaves 0 under a reflective reader such as Gson.
     */
    private int freeMessages;
    private String type;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getFreeMessages() {
        return freeMessages;
    }

    public String getType() {
        return type;
    }
}
