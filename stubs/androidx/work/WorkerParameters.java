/* Stand-in for androidx.work's WorkerParameters (see WorkManager): a worker's input and tags. */
package androidx.work;

import java.util.Set;

public final class WorkerParameters {
    final Data inputData;
    final Set<String> tags;

    WorkerParameters(Data inputData, Set<String> tags) {
        this.inputData = inputData;
        this.tags = tags;
    }
}
