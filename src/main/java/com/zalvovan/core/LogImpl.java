/*
 * Wraps a platform log as JSON (id, detail id, description object) and sends it as a
 * "log/send/platform" Transfer message carrying one string extra. A false send result or any
 * exception only logs a warning, so callers never see a failure.
 */
package com.zalvovan.core;

import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.plugin.Transfer;

import org.json.JSONObject;

import java.util.Map;

/** Hands platform logs to the log kit. */
public class LogImpl {
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendPlatformLog(int logId, int logDetailId, Map<String, Object> desc) {
        try {
            JSONObject logData = new JSONObject();
            logData.put("I_LogId", logId);
            logData.put("I_LogDetailId", logDetailId);
            // A null description becomes an empty object, so I_LogDes is always present.
            logData.put("I_LogDes", desc == null ? new JSONObject() : new JSONObject(desc));
            Bundle params = new Bundle();
            params.putString("logDataJSON", logData.toString());
            if (!Transfer.send(new Transfer.TransferMessage("log/send/platform", params))) {
                Log.w("LogImpl", "The log kit is not loaded: platform log " + logId + "/" + logDetailId + " is dropped");
            }
        } catch (Exception e) {
            Log.w("LogImpl", "platform log " + logId + "/" + logDetailId + " is not sent: " + e);
        }
    }
}
