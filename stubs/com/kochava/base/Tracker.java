/* Stand-in for Kochava's tracker (a tracker service): it keeps the events it is given, in order. */
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    /** Each event sent: "name data". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static class Configuration {
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            return this;
        }
    }

    /**
     * Ignores the configuration; Kochava's tracker starts with it.
     */
    public static void configure(Configuration configuration) {
    }

    public static void sendEvent(String eventName, String eventData) {
        events.add(eventName + " " + eventData);
    }
}
