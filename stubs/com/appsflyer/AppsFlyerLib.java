/*
 * Stand-in for AppsFlyer's SDK (a tracker service): it keeps the events it is given, the consent
 * and the customer id, and whether it was started.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /** Each event logged: "name values". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile AppsFlyerConsent consent;
    public volatile String customerUserId;
    public volatile boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean enabled) {
    }

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        return this;
    }

    public void enableTCFDataCollection(boolean enabled) {
    }

    public void waitForCustomerUserId(boolean wait) {
    }

    /**
     * Only keeps the id; AppsFlyer also logs a session.
     */
    public void setCustomerIdAndLogSession(String customerUserId, Context context) {
        this.customerUserId = customerUserId;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consent = consent;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName + " " + eventValues);
    }
}
