/*
 * Gives the SDK one shared ThreadPoolExecutor. Because its queue is unbounded, work beyond the two
 * core threads waits in the queue rather than starting more threads.
 */
package com.zalvovan.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The SDK's shared worker threads. */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }
}
