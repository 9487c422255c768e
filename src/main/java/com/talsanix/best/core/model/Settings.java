/*
 * Holds a mutable set of setting values keyed by name and converts it to and from plain maps, the
 * shape used for reading and writing. mergeFrom lays one set over another.
 */
package com.talsanix.best.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings: one value per key, each key being one child under user_settings/{uid}.
 * The keys are whatever Dart stores; they are kept as given.
 */
public class Settings {

    /**
     * HashMap accepts null values, so a setting stored as null is kept and shows up in toMap.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Every entry of the map becomes one setting.
     */
    public static Settings fromMap(Map<String, Object> map) {
        Settings settings = new Settings();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            settings.setSetting(entry.getKey(), entry.getValue());
        }
        return settings;
    }

    /**
     * A new map holding every setting, so it can be written whole.
     */
    public Map<String, Object> toMap() {
        // Only the map is copied; the values themselves are shared with this object.
        return new HashMap<>(values);
    }

    /**
     * No setting is fixed here, so the defaults are empty.
     */
    public static Settings createDefault() {
        return new Settings();
    }

    /**
     * Settings present in other replace this object's; the rest keep their values.
     */
    public void mergeFrom(Settings other) {
        // A null value in other also overwrites, since putAll copies entries as they are.
        values.putAll(other.values);
    }

    public void setSetting(String key, Object value) {
        values.put(key, value);
    }
}
