/*
 * Forwards a game info code, certificate key lookups, integrity check flags and x/y coordinates to
 * the singleton returned by NmssSa.getInstObj(), adding no logic of its own.
 */
package com.zalvovan.lin2ws;

import nmss.app.NmssSa;

public class ZalvovanSSecurity {
    public static void Run(String pGameInfoCode) {
        NmssSa.getInstObj().run(pGameInfoCode);
    }

    public static String GetCertValue(String key) {
        return NmssSa.getInstObj().getCertValue(key);
    }

    public static void DetectApkIntgError(boolean isModCheck, boolean isDebugCheck) {
        NmssSa.getInstObj().detectApkIntgError(isModCheck, isDebugCheck);
    }

    public static void SendPoint(float x, float y) {
        NmssSa.getInstObj().GetPoint(x, y);
    }
}
