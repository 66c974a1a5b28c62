package com.zalvovan.tas.expansion;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The expansion that the TAS manager hands to the game: it keeps what the loader gives it. */
public class TasExpansion {
    public static String sdkVersion;
    public static Object listener;
    /**
     * Static and shared by every caller; nothing here clears it, so entries pile up from one test
     * to the next.
     */
    public static final List<String> messages = new ArrayList<>();

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static boolean initialize(Context context, Object messageListener) {
        listener = messageListener;
        return true;
    }

    public static void sendMessage(int id, String message) {
        // Stored as "id message": 7 and "ok" give "7 ok".
        messages.add(id + " " + message);
    }

    public static void sendAsyncMessage(String message) {
        messages.add(message);
    }
}
