package com.zalvovan;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

/** Public utilities: the SDK's device key and the time zone. */
public class Util {
    public static String getNMDeviceKey() {
        // Read through SessionImpl directly, without the isCreated check that Session.getInstance
        // makes.
        return SessionImpl.getInstance().getDeviceKey();
    }

    public static String getTimeZone() {
        return Utils.getTimeZone();
    }
}
