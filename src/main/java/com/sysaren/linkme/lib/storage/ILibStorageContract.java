package com.sysaren.linkme.lib.storage;

import android.content.Context;
import android.support.annotation.Keep;

import com.sysaren.linkme.lib.storage.forbidden.StorageContractImpl;

public interface ILibStorageContract {

    @Keep
    class Factory {

        private static ILibStorageContract instance = new StorageContractImpl();

        /**
         * The same instance for every context; each call below names the context it reads.
         */
        public static ILibStorageContract getSingleInstance(Context context) {
            return instance;
        }
    }

    /**
     * The shared preferences file of that name.
     */
    ISharedPreference getSharedPreference(Context context, String name);

    interface ISharedPreference {

        void put(String key, String value);

        String get(String key, String defaultValue);
    }
}
