package com.zalvovan.log.impl;

import org.json.JSONArray;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the batches that failed to send (also before it starts) and, once started, sends each
 * again after a pause; a batch that fails again comes back here through the send's failure path.
 */
public class LogReprocessingThread extends Thread {
    static final long RETRY_DELAY_MILLIS = 1000;

    private static class Batch {
        final String logContextKey;
        final JSONArray logs;

        Batch(String logContextKey, JSONArray logs) {
            this.logContextKey = logContextKey;
            this.logs = logs;
        }
    }

    private final BlockingQueue<Batch> batches = new LinkedBlockingQueue<>();

    public LogReprocessingThread() {
        super("LogReprocessingThread");
        setDaemon(true);
    }

    public void reprocessLog(String logContextKey, JSONArray logs) {
        // Null or empty batches are dropped.
        if (logs != null && logs.length() > 0) batches.add(new Batch(logContextKey, logs));
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until a batch exists; batches added before start() wait here.
                Batch batch = batches.take();
                // The pause comes before each batch, so n queued batches take at least n seconds
                // to go out.
                Thread.sleep(RETRY_DELAY_MILLIS);
                // The send runs on LogThread, in order with the other log work, and the log URL is
                // read at send time rather than when the batch was queued.
                LogThread.getInstance().put(() -> LogManager.getInstance()
                        .sendLogListToServer(batch.logContextKey, batch.logs, LogConfiguration.getLogUrl()));
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop; batches still queued are not sent.
            Thread.currentThread().interrupt();
        }
    }
}
