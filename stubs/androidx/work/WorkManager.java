/*
 * Stand-in for androidx.work's WorkManager (served only as an AAR whose resources Debian's aapt
 * can't link): runs each request's worker on a background thread once its delay has passed,
 * keeps unique work by name (APPEND chains after the pending one) and cancels by name or tag.
 * Work is kept in memory, for this process only.
 */
package androidx.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, List<Work>> uniqueWork = new HashMap<>();

    private static final class Work {
        final OneTimeWorkRequest request;
        ScheduledFuture<?> future;

        Work(OneTimeWorkRequest request) {
            this.request = request;
        }
    }

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) instance = new WorkManager(context);
        return instance;
    }

    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        List<Work> works = uniqueWork.computeIfAbsent(name, n -> new ArrayList<>());
        works.removeIf(work -> work.future.isDone());
        if (policy == ExistingWorkPolicy.KEEP && !works.isEmpty()) return;
        if (policy == ExistingWorkPolicy.REPLACE) cancel(works);
        Work work = new Work(request);
        // APPEND does not wait here. The new request is scheduled on its own delay beside the
        // pending ones, where WorkManager's APPEND starts it only after the existing work finishes
        // and fails or cancels it if that work fails or is cancelled. The one thread only keeps
        // runs from overlapping.
        works.add(work);
        work.future = executor.schedule(() -> run(work), request.delayMillis, TimeUnit.MILLISECONDS);
    }

    private void run(Work work) {
        try {
            ListenableWorker worker = work.request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(work.request.inputData, work.request.tags));
            worker.run();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + work.request.workerClass, e);
        }
    }

    private static void cancel(List<Work> works) {
        for (Work work : works) work.future.cancel(false);
        works.clear();
    }

    public synchronized void cancelUniqueWork(String name) {
        List<Work> works = uniqueWork.remove(name);
        if (works != null) cancel(works);
    }

    public synchronized void cancelAllWorkByTag(String tag) {
        for (List<Work> works : uniqueWork.values()) {
            works.removeIf(work -> {
                if (!work.request.tags.contains(tag)) return false;
                work.future.cancel(false);
                return true;
            });
        }
    }
}
