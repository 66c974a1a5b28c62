/*
 * Returns an id that is made once as a random UUID, stored in the "nm_app_set" preferences, and
 * read back on every later call. Only the app scope is ever reported.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app-set id: one id for this app on this device, kept across launches (scope 1: app). */
public class AppSetIdHelper {
    public static final int SCOPE_APP = 1;

    public static class AppSetInfo {
        private String id;
        private int scope;

        public AppSetInfo() {
        }

        public String getId() {
            return id;
        }

        public int getScope() {
            return scope;
        }
    }

    /**
     * Synchronized so two first calls in one process cannot each make and store a different UUID.
     * apply writes in the background, but the same preferences object already returns the new
     * value to the next read.
     */
    static synchronized AppSetInfo get(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nm_app_set", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        AppSetInfo info = new AppSetInfo();
        info.id = id;
        info.scope = SCOPE_APP;
        return info;
    }
}
