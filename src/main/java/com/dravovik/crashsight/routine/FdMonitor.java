/*
 * Watches the process's open file descriptor count, read through the native bridge, and reports
 * once when it passes a limit. start creates the single static monitor and its thread, and
 * reconfigure changes its interval, limit or dump type in place. stop sets a flag that the loop
 * checks between samples. The run loop keeps the last 30 counts and, on the first sample above
 * fdLimit, posts a report with that history and ends. isOverLimit does a one-off check without a
 * thread, and getFdInfo builds a text summary from /proc of the limit, the current count and how
 * many descriptors point to each path.
 */
package com.dravovik.crashsight.routine;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.jni.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class FdMonitor implements Runnable {
    /**
     * Set only by start and never cleared here, so after the loop returns a later start call is
     * ignored.
     */
    public static FdMonitor instance = null;
    /**
     * Sliding window of the most recent samples, capped at 30 by run.
     */
    private final Queue<Integer> fdHistory;
    private final NativeBridge nativeBridge;
    private int dumpType;
    private int fdLimit;
    private int intervalMs;
    private boolean stopped;

    private FdMonitor(int intervalMs, int fdLimit, int dumpType) {
        this.intervalMs = intervalMs;
        this.fdLimit = fdLimit;
        // only dump types 1 and 3 are kept, anything else falls back to 0
        if (dumpType == 1 || dumpType == 3) {
            this.dumpType = dumpType;
        } else {
            this.dumpType = 0;
        }
        this.nativeBridge = NativeBridge.getInstance();
        this.fdHistory = new LinkedList<>();
        this.stopped = false;
    }

    /**
     * Returns false without reading when limit is not positive or the native bridge is missing,
     * and a count equal to limit is not over it. Example: limit 1024 with 1025 open FDs returns
     * true and posts a report if report is set.
     */
    public static synchronized boolean isOverLimit(int limit, int dumpType, boolean report) {
        synchronized (FdMonitor.class) {
            NativeBridge instance = NativeBridge.getInstance();
            boolean overLimit = false;
            if (limit <= 0 || instance == null) {
                return false;
            }
            int fdCount = instance.getFdCount();
            if (fdCount > limit) {
                overLimit = true;
            }
            if (overLimit && report) {
                CrashReport.postException(12, "Number of FDs over limit: " + limit, "FD counts: " + fdCount, "FD over limit report", null, dumpType, null);
            }
            return overLimit;
        }
    }

    public static synchronized void start(int intervalMs, int fdLimit, int dumpType) {
        synchronized (FdMonitor.class) {
            // Only one monitor per process, and a non-positive interval or limit starts nothing.
            if (instance != null || intervalMs <= 0 || fdLimit <= 0) {
                return;
            }
            ELog.warn("Starting to monitor the number of FDs");
            instance = new FdMonitor(intervalMs, fdLimit, dumpType);
            Thread thread = new Thread(instance);
            thread.setName("CrashSight_FdRoutine");
            thread.start();
        }
    }

    /**
     * The flag is seen only after the current sleep, and the limit check comes first, so the
     * thread may still take one more sample and report before it exits.
     */
    public static void stop() {
        if (instance != null) {
            instance.stopped = true;
        }
    }

    /**
     * A zero or negative interval or limit keeps the current value, and new values apply on the
     * next loop pass.
     */
    public static void reconfigure(int intervalMs, int fdLimit, int dumpType) {
        if (instance == null) {
            return;
        }
        if (intervalMs > 0) {
            instance.intervalMs = intervalMs;
            ELog.warn("Reset FD monitor interval:" + intervalMs);
        }
        if (fdLimit > 0) {
            instance.fdLimit = fdLimit;
            ELog.warn("Reset FD monitor limit:" + fdLimit);
        }
        // -1 leaves the current dump type unchanged
        if (dumpType == 1 || dumpType == 3) {
            instance.dumpType = dumpType;
            ELog.warn("Reset FD monitor dumpType:" + dumpType);
        } else if (dumpType != -1) {
            instance.dumpType = 0;
            ELog.warn("Reset FD monitor dumpType:0");
        }
    }

    @Override
    public final void run() {
        while (true) {
            int fdCount = this.nativeBridge.getFdCount();
            this.fdHistory.add(fdCount);
            // Dropping the oldest entry keeps the window at 30, so the report shows at most the
            // last 30 counts.
            if (this.fdHistory.size() > 30) {
                this.fdHistory.poll();
            }
            // The report is posted once and the thread then ends, so monitoring does not resume
            // after an over-limit hit.
            if (fdCount > this.fdLimit) {
                CrashReport.postException(12, "Number of FDs over limit: " + this.fdLimit, "Recent " + this.fdHistory.size() + " FD counts: " + this.fdHistory, "FD over limit report", null, this.dumpType, null);
                return;
            } else if (this.stopped) {
                return;
            } else {
                try {
                    Thread.sleep(this.intervalMs);
                } catch (Throwable e) {
                    ELog.error(e);
                    // The interrupt status is restored after logging, and the loop itself does not
                    // exit on an interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static String getFdInfo() {
        int myPid = android.os.Process.myPid();
        // A pid of 1 or less yields an empty string, as does a failure to read the limit or to
        // list the fd directory.
        if (myPid <= 1) {
            return "";
        }
        String str = "/proc/" + myPid + "/limits";
        int readMaxFds = readMaxFds(new File(str));
        if (readMaxFds == -1) {
            return "";
        }
        File[] listFiles = new File("/proc/" + myPid + "/fd").listFiles();
        if (listFiles == null) {
            return "";
        }
        // The current count is the number of entries in /proc/<pid>/fd, and the per-path counts
        // come from resolving each entry.
        return buildReport(readMaxFds, listFiles.length, countFds(listFiles));
    }

    // Returns the largest number on the "Max open files" line, or -1 if it cannot be read.
    private static int readMaxFds(File file) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                if (readLine.contains("Max open files")) {
                    int maxFds = -1;
                    // The line is split on single spaces and every all-digit token is compared, so
                    // a soft and hard limit of 32768 give 32768. A value too large for int makes
                    // parseInt throw, and the method then returns -1.
                    for (String str : readLine.split(" ")) {
                        if (str.matches("\\d+")) {
                            int value = Integer.parseInt(str);
                            if (value > maxFds) {
                                maxFds = value;
                            }
                        }
                    }
                    return maxFds;
                }
            }
            return -1;
        } catch (Throwable e) {
            ELog.error(e);
            return -1;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable e) {
                    ELog.error(e);
                }
            }
        }
    }

    private static Map<String, Integer> countFds(File[] files) {
        Map<String, Integer> hashMap = new HashMap<>();
        for (File file : files) {
            try {
                // Entries that resolve to the same target are counted together, so two descriptors
                // on one file give "path::2". An entry that fails to resolve is logged and left
                // out of the map, though it is still counted in current_FDs.
                String canonicalPath = file.getCanonicalPath();
                hashMap.put(canonicalPath, (hashMap.containsKey(canonicalPath) ? hashMap.get(canonicalPath).intValue() : 0) + 1);
            } catch (Throwable e) {
                ELog.error(e);
            }
        }
        return hashMap;
    }

    private static String buildReport(int maxFds, int currentFds, Map<String, Integer> map) {
        StringBuilder sb = new StringBuilder("FD infos:\n");
        sb.append("max_FDs:").append(maxFds).append("\n");
        sb.append("current_FDs:").append(currentFds).append("\n");
        // Example: 1024 max with 300 open gives 724, and the map entries follow in HashMap order,
        // which is unspecified.
        sb.append("available_FDs:").append(maxFds - currentFds).append("\n");
        for (Map.Entry<String, Integer> next : map.entrySet()) {
            sb.append(next.getKey()).append("::").append(next.getValue()).append("\n");
        }
        return sb.toString();
    }
}
