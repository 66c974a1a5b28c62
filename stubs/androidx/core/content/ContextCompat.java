/*
 * Stand-in for androidx.core's ContextCompat (served only as an AAR that Debian's aapt can't
 * link): the called members, done on the framework.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
