package com.welratec.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase as sent to the server: the purchase's original JSON, unchanged, and its
 * signature.
 */
public class ReceiptModel {
    private final String originalJson;
    private final String signature;

    public ReceiptModel(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public JSONObject toObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("data", originalJson);
            object.put("signature", signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
