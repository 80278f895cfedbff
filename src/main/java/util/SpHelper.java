/*
 * Reads and writes booleans and strings in a private SharedPreferences file chosen by name.
 * getInstance makes a new wrapper on each call. Each access fetches the file again through the
 * application that utilcode's Utils holds, so an instance keeps nothing but the name. Writes go
 * through apply(), which updates memory at once and saves to disk in the background.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * A named SharedPreferences file of the app.
 */
public class SpHelper {
    private final String name;

    private SpHelper(String name) {
        this.name = name;
    }

    public static SpHelper getInstance(String name) {
        return new SpHelper(name);
    }

    private SharedPreferences preferences() {
        return Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * "" when the key is absent.
     */
    public String getString(String key) {
        return preferences().getString(key, "");
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
