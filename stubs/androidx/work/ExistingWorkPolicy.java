/* Stand-in for androidx.work's ExistingWorkPolicy (see WorkManager). */
package androidx.work;

public enum ExistingWorkPolicy {
    /**
     * No APPEND_OR_REPLACE here.
     */
    REPLACE, KEEP, APPEND
}
