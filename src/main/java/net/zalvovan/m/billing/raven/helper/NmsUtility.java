/*
 * Pulls the player ID, device key, game code and character ID from classes looked up by name at
 * run time and called through reflection, so nothing here links to those classes at compile time.
 * Each getter resolves its class with getClass, trying a second name when the first is absent
 * (getCharacterId has only one name). It then invokes either a static method or a method on a
 * getInstance singleton. A missing class, a missing method, a thrown exception or a null return
 * all end in an empty string, so callers never receive null.
 */
package net.zalvovan.m.billing.raven.helper;

import java.lang.reflect.Method;

public class NmsUtility {
    public static String getPlayerID() {
        String PID = "";
        // getClass returns null rather than throwing, which is what lets the fallback name be
        // tried.
        Class<?> clz = NmsUtility.getClass("com.zalvovan.core.SessionImpl");
        if(clz == null)
            clz = NmsUtility.getClass("net.zalvovan.impl.SessionImpl");

        if(clz != null) {
            try {
                // getInstance is invoked statically to reach the session object, and getPlayerID
                // is then invoked on that object.
                Method instance   = clz.getDeclaredMethod("getInstance", null);
                Method playerId    = clz.getDeclaredMethod("getPlayerID", null);

                if(instance != null && playerId != null) {
                    Object sSession = instance.invoke(null, null);
                    if(sSession != null)
                        PID = (String) playerId.invoke(sSession, null);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        // The reflected method may return null; resetting to "" keeps the empty-string result for
        // every failure.
        if(PID == null)
            PID = "";

        return PID;
    }

    public static String getDeviceKey() {
        String KEY = "";
        Class<?> clz = NmsUtility.getClass("com.zalvovan.Util");
        if(clz == null)
            clz = NmsUtility.getClass("net.zalvovan.Util");

        if(clz != null) {
            try {
                Method deviceKey    = clz.getDeclaredMethod("getNMDeviceKey", null);

                if(deviceKey != null)
                    KEY = (String) deviceKey.invoke(null, null);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(KEY == null)
            KEY = "";

        return KEY;
    }

    public static String getGameCode() {
        String KEY = "";
        Class<?> clz = NmsUtility.getClass("com.zalvovan.Configuration");
        if(clz == null)
            clz = NmsUtility.getClass("net.zalvovan.Configuration");

        if(clz != null) {
            try {
                Method gameCode = clz.getDeclaredMethod("getGameCode", null);

                if(gameCode != null)
                    KEY = (String) gameCode.invoke(null, null);
            }catch(Exception e) {
                e.getMessage();
            }
        }

        if(KEY == null)
            KEY = "";

        return KEY;
    }

    public static String getCharacterId() {
        String KEY = "";
        Class<?> clz = NmsUtility.getClass("com.zalvovan.cache.NetworkExtensionCache");

        if(clz != null) {
            try {
                Method instance   = clz.getDeclaredMethod("getInstance", null);
                // The value is read through the cache singleton's get(String) with the key
                // NMCharacterID, and this getter has no fallback class name.
                Method characterId    = clz.getDeclaredMethod("get", String.class);

                if(instance != null && characterId != null) {
                    Object sCache = instance.invoke(null, null);
                    if(sCache != null)
                        KEY = (String) characterId.invoke(sCache, "NMCharacterID");
                }
            }catch(Exception e) {
                e.getMessage();
            }
        }

        if(KEY == null)
            KEY = "";

        return KEY;
    }

    /**
     * Only ClassNotFoundException is caught and turned into null; other loading errors propagate
     * to the caller.
     */
    private static Class<?> getClass(String className) {
        Class<?> clz = null;
        try {
            clz = Class.forName(className);
        }catch(ClassNotFoundException e) {
        }

        return clz;
    }

}
