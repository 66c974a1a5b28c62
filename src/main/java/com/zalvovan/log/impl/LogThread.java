package com.zalvovan.log.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The log kit's one worker thread: every change to the common log and every send runs on it, in order. */
public class LogThread {
    private static final LogThread instance = new LogThread();

    /**
     * One thread runs the tasks one at a time, in the order they were put. It is a daemon, so it
     * doesn't keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "LogThread");
        thread.setDaemon(true);
        return thread;
    });

    public static LogThread getInstance() {
        return instance;
    }

    public void put(Runnable runnable) {
        // The executor is private and never shut down here, so put doesn't reject work.
        executor.execute(runnable);
    }
}
