/*
 * Sends info messages to the Android log, all under the tag App.
 */
package com.sysaren.linkme.immutable.log;

import android.util.Log;

public class Lg {

    private static final String TAG = "App";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
