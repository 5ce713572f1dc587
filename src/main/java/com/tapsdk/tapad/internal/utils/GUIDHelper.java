/*
 * Enum singleton that keeps one id per app install in the tapad_store preferences, under
 * tapad_uid.
 */
package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.TapAdContext;
import com.tapsdk.tapad.internal.storage.LocalStore;
import com.tapsdk.tapad.internal.storage.LocalStoreImpl;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private static final String KEY = "tapad_uid";

    /**
     * Returns this install's id: a random UUID, made once and kept.
     */
    public synchronized String getUID() {
        // synchronized makes the read and the first write one step, so two threads calling first
        // can't store different UUIDs.
        LocalStore store = new LocalStoreImpl(TapAdContext.appContext);
        String uid = store.get(KEY);
        // An id is made on the first call and again after app data is cleared.
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            store.put(KEY, uid);
        }
        return uid;
    }
}
