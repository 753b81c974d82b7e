/*
 * Immutable request body holding the current and the new password for a password change.
 */
package com.welratec.android.rest.pojo.request.auth;

public class ChangePassRequest {
    private final String currentPassword;
    private final String newPassword;

    public ChangePassRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
