package com.tapsdk.tapad.internal.storage;

public interface LocalStore {

    void put(String key, String value);

    /**
     * Returns the value kept under key, or "" when there is none.
     */
    String get(String key);

    void remove(String key);
}
