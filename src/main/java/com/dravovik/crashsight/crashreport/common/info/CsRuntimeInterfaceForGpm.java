/*
 * Holds the session, trace and match UUIDs in a lazily created singleton. Each setter ignores null
 * or empty input, so a value once set can be replaced but never cleared. Each getter returns an
 * empty string until its setter receives a non-empty value.
 */
package com.dravovik.crashsight.crashreport.common.info;

public class CsRuntimeInterfaceForGpm {
    private static CsRuntimeInterfaceForGpm instance = null;

    private String sessionUuid ="";
    private String traceUuid="";
    private String matchUuid="";

    public static CsRuntimeInterfaceForGpm getInstance() {
        if (instance == null) {
            instance = new CsRuntimeInterfaceForGpm();
        }
        return instance;
    }

    public synchronized void setSessionUuid(String uuid) {
        if (uuid != null && uuid.length() > 0) {
            sessionUuid = uuid;
        }
    }

    public synchronized String getSessionUuid() {
        return sessionUuid;
    }

    public synchronized void setTraceUuid(String uuid) {
        if (uuid != null && uuid.length() > 0) {
            traceUuid = uuid;
        }
    }

    public synchronized String getTraceUuid() {
        return traceUuid;
    }

    public synchronized void setMatchUuid(String uuid) {
        if (uuid != null && uuid.length() > 0) {
            matchUuid = uuid;
        }
    }

    public synchronized String getMatchUuid() {
        return matchUuid;
    }
}
