/*
 * Writes each entry through Log under the tag. Warnings and errors then build a JSON body with
 * level "warn" or "error", the context's name and version, the message and the error code. The
 * default context's entries go at the top level and the extras nest under "extra". The body is
 * posted to the "loggerUrl" from PlatformDetails, and the answer is ignored. Subclasses supply
 * per-entry values by overriding makeDefaultContext, which runs again for each remote entry.
 */
package com.zalvovan.logger;

import com.zalvovan.Log;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.network.NetworkHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A kit's diagnostic log: every entry goes to logcat under the tag; errors and warnings also go,
 * with the kit, the default context and the extras, to the server's "loggerUrl" when it gives one.
 */
public class Logger {
    private final String tag;
    private final LogContext context;

    public Logger(String tag, LogContext context) {
        // A null tag falls back to the context's name, so the context must not be null.
        this.tag = tag == null ? context.getName() : tag;
        this.context = context;
    }

    /** The values each remote entry carries (player, world, region, ...). */
    protected Map<String, Object> makeDefaultContext() {
        return new HashMap<>();
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void i(String message) {
        Log.i(tag, message);
    }

    public void w(String message, String errorCode) {
        w(message, errorCode, null);
    }

    public void e(String message, String errorCode) {
        e(message, errorCode, null);
    }

    public void w(String message, String errorCode, Map<String, Object> extra) {
        // The code is prefixed to the message, as "[E100] disk full".
        Log.w(tag, "[" + errorCode + "] " + message);
        send("warn", message, errorCode, extra);
    }

    public void e(String message, String errorCode, Map<String, Object> extra) {
        Log.e(tag, "[" + errorCode + "] " + message);
        send("error", message, errorCode, extra);
    }

    private void send(String level, String message, String errorCode, Map<String, Object> extra) {
        String url = PlatformDetails.INSTANCE.get("loggerUrl");
        // With no URL, the entry stays local only.
        if (url == null) return;
        try {
            JSONObject body = new JSONObject();
            body.put("level", level);
            body.put("kit", context.getName());
            body.put("version", context.getVersion());
            body.put("message", message);
            body.put("errorCode", errorCode);
            // These are put after the fixed fields, so a default key such as "message" overwrites
            // that field.
            for (Map.Entry<String, Object> entry : makeDefaultContext().entrySet()) body.put(entry.getKey(), entry.getValue());
            if (extra != null) body.put("extra", new JSONObject(extra));
            new NetworkHelper<>(url, "POST", NetworkHelper.getCONVERTER_STRING()).execute(body, (result, response) -> null);
        } catch (Exception e) {
            Log.w(tag, "log not sent: " + e);
        }
    }
}
