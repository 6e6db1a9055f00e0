/*
 * Stand-in for the maker's settings library, which no package registry serves. It holds only the
 * members this project calls.
 */
package com.jalrenor.sysconf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A settings store built from a map of keys to their text values.
 */
public class SysConfig {
    private final Map<String, String> values;

    /**
     * @param values the settings, as text
     */
    public SysConfig(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    /**
     * @param key the setting's key
     * @return the stored text, or empty when the key is absent
     */
    public Optional<String> get(String key) {
        return Optional.ofNullable(this.values.get(key));
    }

    /**
     * @return the stored text, or defaultValue when the key is absent
     */
    public String get(String key, String defaultValue) {
        return get(key).orElse(defaultValue);
    }

    /**
     * @return the stored text parsed as a long, or defaultValue when the key is absent
     */
    public long getLong(String key, long defaultValue) {
        return get(key).map(value -> Long.parseLong(value.trim())).orElse(defaultValue);
    }

    /**
     * @return the stored text parsed as a boolean, or defaultValue when the key is absent
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key).map(value -> Boolean.parseBoolean(value.trim())).orElse(defaultValue);
    }
}
