/*
 * Keeps the method, headers and body given at construction and passes them to the base class's
 * execute when send is called. The URL and callback go to the base class.
 */
package net.zalvovan.m.billing.raven.network.request;

import net.zalvovan.m.billing.raven.network.callback.NetworkCallback;

import org.json.JSONObject;

import java.util.Map;

/** A billing server call with a JSON body. */
public class BillingServerRequest extends BaseNetworkRequest {
    private final String method;
    private final Map<String, String> headers;
    private final JSONObject body;

    public BillingServerRequest(String url, String method, Map<String, String> headers, JSONObject body, NetworkCallback listener) {
        super(url, listener);
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public void send() {
        execute(method, headers, body);
    }
}
