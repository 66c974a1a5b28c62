/* Stand-in for androidx.work's ListenableWorker (see WorkManager). */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context applicationContext;
    private final WorkerParameters parameters;

    public ListenableWorker(Context context, WorkerParameters parameters) {
        this.applicationContext = context.getApplicationContext();
        this.parameters = parameters;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final Data getInputData() {
        return parameters.inputData;
    }

    abstract Result run();

    /** How a piece of work ended. */
    public abstract static class Result {
        /**
         * Unlike WorkManager's, success and failure give bare results that no type or field tells
         * apart.
         */
        public static Result success() {
            return new Result() { };
        }

        public static Result failure() {
            return new Result() { };
        }
    }
}
