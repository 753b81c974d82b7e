/*
 * Bus event that carries a single FcmBody, fixed at construction.
 */
package com.welratec.android.bus;

import com.welratec.android.firebase.FcmBody;

public class FcmEvent {
    public final FcmBody fcmBody;

    public FcmEvent(FcmBody fcmBody) {
        this.fcmBody = fcmBody;
    }
}
