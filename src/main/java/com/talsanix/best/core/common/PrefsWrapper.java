/*
 * Lets callers batch several preference changes and commit them with one apply. Reads always go to
 * the stored preferences, so a value that has been put but not yet applied is not visible through
 * the getters. Each wrapper instance has its own editor. Edits made through two wrappers of the
 * same file are therefore applied separately.
 */
package com.talsanix.best.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Thin wrapper over one named, private SharedPreferences file. Getters read the stored values;
 * the put, remove and clear calls all go to one editor and return this, so they can be chained.
 * Nothing is written until apply is called.
 */
public class PrefsWrapper {

    private final SharedPreferences preferences;
    /**
     * Null while nothing is pending; it is created by the first edit call and dropped after apply.
     */
    private SharedPreferences.Editor editor;

    public PrefsWrapper(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public PrefsWrapper putString(String key, String value) {
        edit().putString(key, value);
        return this;
    }

    public PrefsWrapper putInt(String key, int value) {
        edit().putInt(key, value);
        return this;
    }

    public PrefsWrapper putLong(String key, long value) {
        edit().putLong(key, value);
        return this;
    }

    public PrefsWrapper putBoolean(String key, boolean value) {
        edit().putBoolean(key, value);
        return this;
    }

    public PrefsWrapper remove(String key) {
        edit().remove(key);
        return this;
    }

    public PrefsWrapper clear() {
        // By SharedPreferences.Editor rules, clear is carried out first when applied, whatever the
        // call order. So clear().putString(...) keeps the new value.
        edit().clear();
        return this;
    }

    /**
     * Writes the pending edits in the background. Does nothing when there are none; a later
     * put starts a new editor.
     */
    public void apply() {
        if (editor != null) {
            editor.apply();
            // Dropping the editor makes the next put start a fresh batch instead of adding to the
            // one just applied.
            editor = null;
        }
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
