// Plain stand-in for the Parse SDK's ParseInstallation: the push/backend service is not reachable
// here, so the installation's fields stay on the device and a save always succeeds.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** This device's installation: a stable local id and the fields put on it. */
public class ParseInstallation {
    static ParseInstallation current;
    private final String installationId;
    private final Map<String, Object> fields = new HashMap<>();

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    /** The installation of this device; its id is made once and kept in preferences. */
    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            SharedPreferences pref = Parse.getApplicationContext()
                    .getSharedPreferences("com.parse", Context.MODE_PRIVATE);
            String id = pref.getString("installationId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                pref.edit().putString("installationId", id).apply();
            }
            current = new ParseInstallation(id);
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    /** Adds to the list under key the values it does not hold yet. */
    public void addAllUnique(String key, Collection<?> values) {
        List<Object> list = new ArrayList<>();
        if (fields.get(key) instanceof List) list.addAll((List<?>) fields.get(key));
        for (Object v : values) if (!list.contains(v)) list.add(v);
        fields.put(key, list);
    }

    /** Saves and calls back on the main thread with no error. */
    public void saveInBackground(SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.done(null));
    }
}
