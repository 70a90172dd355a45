/*
 * Wraps Android SharedPreferences. Each call opens the named private file and returns a small view
 * whose put and get store string values under keys.
 */
package com.sysaren.linkme.lib.storage.forbidden;

import android.content.Context;
import android.content.SharedPreferences;

import com.sysaren.linkme.lib.storage.ILibStorageContract;

public class StorageContractImpl implements ILibStorageContract {

    @Override
    public ISharedPreference getSharedPreference(Context context, String name) {
        final SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return new ISharedPreference() {
            @Override
            public void put(String key, String value) {
                // apply updates the in-memory copy at once and writes to disk in the background,
                // so a get right after put already sees the value.
                preferences.edit().putString(key, value).apply();
            }

            @Override
            public String get(String key, String defaultValue) {
                return preferences.getString(key, defaultValue);
            }
        };
    }
}
