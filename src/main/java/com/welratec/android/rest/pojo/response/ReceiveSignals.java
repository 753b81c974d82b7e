package com.welratec.android.rest.pojo.response;

/**
 * A "receiveSignals" socket event: the signal type and the uuid of its sender.
 */
public class ReceiveSignals {
    private final String type;
    private final String sender;

    public ReceiveSignals(String type, String sender) {
        this.type = type;
        this.sender = sender;
    }
}
