/*
 * Stand-in for Facebook's app-events logger (a tracker service): it keeps the events it is given,
 * in order, so a run can read them.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    /** Each event logged: its name, and its parameters when it had some. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        events.add(eventName);
    }

    /**
     * A null Bundle throws here; Facebook's logger accepts null parameters.
     */
    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder(eventName);
        for (String key : parameters.keySet()) text.append(' ').append(key).append('=').append(parameters.get(key));
        events.add(text.toString());
    }
}
