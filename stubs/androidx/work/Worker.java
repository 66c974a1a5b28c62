/* Stand-in for androidx.work's Worker (see WorkManager): work done on a background thread. */
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public abstract Result doWork();

    @Override
    Result run() {
        return doWork();
    }
}
