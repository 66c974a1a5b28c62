package net.zalvovan.m.billing.raven.helper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs works together and calls back once all have finished (at once for none). */
public class ConcurrentWorkHelper {
    public static void waitForAllDone(List<? extends ConcurrentWork> works, Runnable allDone) {
        if (works.isEmpty()) {
            allDone.run();
            return;
        }
        AtomicInteger left = new AtomicInteger(works.size());
        for (ConcurrentWork work : works) {
            // Every callback is set before any work runs, so a work that finishes at once is still
            // counted.
            work.setOnFinish(() -> {
                // allDone runs on the thread that finishes the last work.
                if (left.decrementAndGet() == 0) allDone.run();
            });
        }
        for (ConcurrentWork work : works) work.run();
    }
}
