package com.tapsdk.tapad.internal.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the SDK, such as feed_size and sdk_type.
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Returns the value put under key when it is of the given class, else the default.
     */
    public <T> T get(String key, Class<T> cls, T defaultValue) {
        Object value = values.get(key);
        return cls.isInstance(value) ? cls.cast(value) : defaultValue;
    }
}
