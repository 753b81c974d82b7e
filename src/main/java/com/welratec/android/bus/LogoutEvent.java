/*
 * Bus event with no data, so subscribers react to its type alone.
 */
package com.welratec.android.bus;

public class LogoutEvent {

    public LogoutEvent() {
    }

}
