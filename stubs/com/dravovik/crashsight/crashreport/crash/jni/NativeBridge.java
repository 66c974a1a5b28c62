/* Stand-in for the crash reporter's JNI bridge (outside code): counts this process's open files. */
package com.dravovik.crashsight.crashreport.crash.jni;

import java.io.File;

public class NativeBridge {
    private static final NativeBridge instance = new NativeBridge();

    public static NativeBridge getInstance() {
        return instance;
    }

    public int getFdCount() {
        String[] fds = new File("/proc/self/fd").list();
        return fds == null ? -1 : fds.length;
    }
}
