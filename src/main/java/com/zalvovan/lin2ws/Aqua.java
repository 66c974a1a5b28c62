/*
 * Runs a native callback on an activity's UI thread and passes back the opaque handle it was
 * given, so the context must be an Activity.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;

public class Aqua {
    static public native void OnRun(long delegate);

    static public void RunOnUiThread(Context context, final long currentRunnable) {
        Activity activity = (Activity)context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnRun(currentRunnable);
            }
        });
    }
}
