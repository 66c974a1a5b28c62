/* Stand-in for the crash reporter's log (outside code): writes to android.util.Log. */
package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

public class ELog {
    private static final String TAG = "CrashSight";
    public static boolean isEnable = true;

    public static void debug(String format, Object... args) {
        if (isEnable) Log.d(TAG, String.format(format, args));
    }

    public static void info(String format, Object... args) {
        if (isEnable) Log.i(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        if (isEnable) Log.w(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        if (isEnable) Log.e(TAG, String.format(format, args));
    }

    public static void error(Throwable throwable) {
        if (isEnable) Log.e(TAG, "", throwable);
    }
}
