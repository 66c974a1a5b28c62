/*
 * Sends one log string by POST to the URL given at construction: setParameters wraps it as the
 * lone "body" entry, and send hands that map to a NetworkThread on the caller's pool and logs the
 * result in a callback.
 */
package net.zalvovan.m.billing.raven.network.request;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;

public class NmsLogRequest {

    final private static String TAG = "NMSLOG";

    private String url;
    private Map<String, String> content;

    public NmsLogRequest(String url) {
        this.url = url;
    }

    /**
     * Replaces any earlier map, so only the latest log string is sent; call it before send, which
     * passes this map on.
     */
    public void setParameters(String logInfo) {
        content = new HashMap<>();
        content.put("body", logInfo);
    }

    public boolean send(ThreadPoolExecutor threadPool) {

        //콜백
        NetworkCallback callback = new NetworkCallback() {
            @Override
            public void onReceive(int code, String message, String response) {
                if (code != 0 || response == null) {
                    Log.d(TAG, "nmslog send fail : " + content.toString());
                } else {
                    Log.d(TAG, "nmslog send success : " + content.toString());
                }
            }
        };

        NetworkEnvironment environment = new NetworkEnvironment(url, "POST");
        NetworkThread thread = new NetworkThread(environment, threadPool, callback);
        thread.start(content);

        // True whatever the outcome; success or failure only shows in the log.
        return true;
    }
}
