/*
 * Stand-in for the crash reporter's report API (a crash service): each posted exception is kept,
 * as "category name: message", in order; nothing is dumped or sent.
 */
package com.dravovik.crashsight.crashreport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CrashReport {
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    public static boolean postException(int category, String name, String message, String stack, Map<String, String> extInfo,
                                        int dumpType, String extraInfo) {
        reports.add(category + " " + name + ": " + message);
        return true;
    }
}
