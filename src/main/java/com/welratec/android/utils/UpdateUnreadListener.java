/*
 * Single-method callback with no arguments and no result; each implementer decides what
 * updateUnread refreshes.
 */
package com.welratec.android.utils;

public interface UpdateUnreadListener {

    void updateUnread();

}
