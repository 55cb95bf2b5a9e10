/*
 * Wraps one private SharedPreferences file behind a single eagerly created instance. Each getter
 * and setter looks the file up by name and reads or writes one key.
 */
package com.soltera.marshmallow.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置存储：one SharedPreferences file, opened over the application context on every call, so it
 * works before any Activity exists (static initialisers).
 */
public class ConfigPrefs {
    private static final String PREFS_NAME = "marshmallow_config";
    private static final ConfigPrefs instance = new ConfigPrefs();

    private ConfigPrefs() {
    }

    public static ConfigPrefs getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Looking the file up on every call is cheap because the framework caches
        // SharedPreferences instances by name.
        return AppUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is absent.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once, so an immediate get sees the new value, and
        // writes to disk in the background.
        prefs().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        // Reading a key that was stored under another type throws ClassCastException.
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
