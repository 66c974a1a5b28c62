package net.zalvovan.m.billing.raven.helper;

/** One piece of work among several run together; it calls finish when it is done. */
public abstract class ConcurrentWork {
    private Runnable onFinish;

    public abstract void run();

    /**
     * The callback is taken and cleared under the lock, so it runs at most once, outside the lock,
     * however often finish is called.
     */
    public void finish() {
        Runnable done;
        synchronized (this) {
            done = onFinish;
            onFinish = null;
        }
        if (done != null) done.run();
    }

    synchronized void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }
}
