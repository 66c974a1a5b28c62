/*
 * Stand-in for Singular's SDK (a tracker service): it keeps the events it is given, and resolves
 * the link the app was opened with (the intent's data) for the link handler.
 */
package com.singular.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Singular {
    /** Each event sent: "name json". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void init(Context context, SingularConfig config) {
        if (config.linkHandler != null && config.linkIntent != null && config.linkIntent.getData() != null) {
            config.linkHandler.onResolved(new SingularLinkParams(config.linkIntent.getDataString(), null, false));
        }
    }

    public static boolean eventJSON(String name, JSONObject args) {
        events.add(name + " " + args);
        return true;
    }
}
