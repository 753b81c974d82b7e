// Stand-in for Firebase's FirebaseInstanceId (firebase-iid): no Google server; an id and a token are
// made on the device from random UUIDs and kept in SharedPreferences until deleteInstanceId().
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "stand_in_firebase_instance_id";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    /** Used only when no application Context can be found (then nothing outlives the process). */
    private String memoryId;
    private String memoryToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /** Completed at once; listeners added without an executor run on the main looper. */
    public Task<InstanceIdResult> getInstanceId() {
        final String id = getId();
        final String token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }

            @Override
            public String toString() {
                return "InstanceIdResult{id=" + id + ", token=" + token + "}";
            }
        });
    }

    public synchronized String getId() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            if (memoryId == null) memoryId = newId();
            return memoryId;
        }
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = newId();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            if (memoryToken == null) memoryToken = newToken(getId());
            return memoryToken;
        }
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = newToken(getId());
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    /** Forgets the id and token; the next call makes new ones. */
    public synchronized void deleteInstanceId() throws IOException {
        memoryId = null;
        memoryToken = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().clear().commit();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    private static String newToken(String id) {
        return id + ":" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    private static SharedPreferences prefs() {
        Context context = applicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The running application, looked up each time (the stand-in has no init call to receive it). */
    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Throwable t) {
            return null;
        }
    }
}
