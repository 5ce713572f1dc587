/*
 * Backs LocalStore with the private SharedPreferences file tapad_store, so instances built from
 * the same Context see the same values.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStoreImpl implements LocalStore {

    private final SharedPreferences preferences;

    public LocalStoreImpl(Context context) {
        preferences = context.getSharedPreferences("tapad_store", Context.MODE_PRIVATE);
    }

    @Override
    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background. A get right after put
        // sees the value, but a crash before the write can lose it.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public String get(String key) {
        // The "" default is what GUIDHelper checks to spot a missing id.
        return preferences.getString(key, "");
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
