/*
 * Thin wrappers over Android's Log that pass on the same tag and message.
 */
package com.dropbox.mfsdk.utils;

import android.util.Log;

public class SDKLogger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        // Only the error level guards against a null message, printing it as "null".
        Log.e(tag, String.valueOf(msg));
    }
}
