/*
 * Posts a scheduled series of exception reports from one background thread, with at most one
 * routine held in the static instance. startOrUpdate either creates the routine and starts its
 * thread, or overwrites the running routine's settings and sets restartRequested. The run loop
 * computes a start delay, waits, then posts dumpCount reports spaced by dumpInterval. waitFor and
 * the posting loop check restartRequested, so new settings restart the schedule from its start
 * delay. Clearing instance when a run ends without a restart lets the next call start a fresh
 * thread.
 */
package com.dravovik.crashsight.routine;

import android.content.Context;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.utils.ELog;

public class DumpRoutine implements Runnable {

    /**
     * The single live routine; reset to null by run when it finishes.
     */
    private static DumpRoutine instance = null;

    private int reportType;

    private int dumpCount;

    private long dumpInterval;

    private String dumpDir;

    /**
     * Set by startOrUpdate on an existing routine; it ends the current wait and posting loop and
     * makes run recompute its delay.
     */
    private boolean restartRequested;

    // 0: startDelay is an absolute timestamp, 1: startDelay is a relative delay, otherwise start at once
    private int startMode;

    private long startDelay;

    private String extraInfo;

    private boolean hasExtraInfo;

    private DumpRoutine(Context context, int reportType, int startMode, long startDelay, long dumpInterval, int dumpCount, boolean hasExtraInfo, String extraInfo) {
        this.reportType = reportType;
        this.startMode = startMode;
        this.startDelay = startDelay;
        this.dumpInterval = dumpInterval;
        this.dumpCount = dumpCount;
        this.hasExtraInfo = hasExtraInfo;
        this.extraInfo = extraInfo;
        this.restartRequested = false;
        this.dumpDir = context.getDir("crashSight", 0).getAbsolutePath();
    }

    /**
     * An update replaces every setting at once under the class lock, and the old schedule is
     * abandoned and started over rather than resumed.
     */
    public static synchronized void startOrUpdate(Context context, int reportType, int startMode, long startDelay, long dumpInterval, int dumpCount, boolean hasExtraInfo, String extraInfo) {
        synchronized (DumpRoutine.class) {
            if (instance == null) {
                ELog.warn("Start a new dump routine");
                instance = new DumpRoutine(context, reportType, startMode, startDelay, dumpInterval, dumpCount, hasExtraInfo, extraInfo);
                Thread thread = new Thread(instance);
                thread.setName("CrashSight_DumpRoutine");
                thread.start();
            } else {
                ELog.warn("There is already a dump routine! Modify it.");
                instance.reportType = reportType;
                instance.startMode = startMode;
                instance.startDelay = startDelay;
                instance.dumpInterval = dumpInterval;
                instance.dumpCount = dumpCount;
                instance.hasExtraInfo = hasExtraInfo;
                instance.extraInfo = extraInfo;
                instance.restartRequested = true;
                instance.dumpDir = context.getDir("crashSight", 0).getAbsolutePath();
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            long delay;
            synchronized (DumpRoutine.class) {
                // Clearing the flag before reading settings means an update arriving after this
                // point triggers another restart instead of being lost.
                this.restartRequested = false;
                switch (this.startMode) {
                    case 0:
                        // Example: a timestamp 5000 ms ahead of now gives delay 5000, and a
                        // timestamp already passed gives a negative delay and an immediate start.
                        delay = this.startDelay - System.currentTimeMillis();
                        break;
                    case 1:
                        delay = this.startDelay;
                        break;
                    default:
                        delay = 0;
                        break;
                }
            }
            if (delay <= 0) {
                ELog.error("Start immediately！");
            } else {
                waitFor(delay);
            }
            // A dumpCount of 0 or less posts nothing, and the routine ends unless a restart was
            // requested.
            for (int i = 0; i < this.dumpCount && !this.restartRequested; i++) {
                try {
                    synchronized (DumpRoutine.class) {
                        // Holding the class lock keeps startOrUpdate from changing reportType or
                        // extraInfo during the call.
                        CrashReport.postException(11, "Routined Dump", "dump count:" + i, null, null, this.reportType, this.hasExtraInfo ? this.extraInfo : null);
                    }
                    // No wait follows the last report, so dumpCount 3 with interval 1000 ms takes
                    // about 2000 ms after the start delay.
                    if (i + 1 != this.dumpCount && !this.restartRequested) {
                        waitFor(this.dumpInterval);
                    }
                } catch (Exception e) {
                    ELog.error(e);
                }
            }
            // With a restart pending, the outer loop repeats with the new settings.
            if (!this.restartRequested) {
                instance = null;
                ELog.info("dumpRoutine finished!");
                return;
            }
        }
    }

    // Sleeps in steps of at most one second so that a restart request ends the wait early.
    private void waitFor(long remainingMs) {
        try {
            while (remainingMs > 0) {
                if (remainingMs >= 1000) {
                    Thread.sleep(1000);
                    remainingMs -= 1000;
                } else {
                    // The part under one second is slept in one step, so 2500 ms becomes 1000,
                    // 1000 and 500.
                    Thread.sleep(remainingMs);
                    remainingMs = 0;
                }
                if (this.restartRequested) {
                    return;
                }
            }
        } catch (Exception e) {
            // An interrupted sleep ends the wait early and is logged rather than rethrown.
            ELog.error(e);
        }
    }
}
