/*
 * Base for one-shot HTTP requests: a subclass stores a URL and a NetworkCallback, implements
 * send(), and calls an execute overload, all of which end in the four-argument form. That form
 * defaults the method, cleans the headers, builds a NetworkHelper that converts replies to
 * JSONObject, and sends either a JSON body or form parameters. The listener then gets an error
 * code and message, taken from the body when present and otherwise from the Result, plus the raw
 * body.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.util.Log;

import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import net.zalvovan.m.billing.raven.network.callback.NetworkCallback;

import org.json.JSONObject;

abstract class BaseNetworkRequest {

    String url = "";
    /**
     * A null listener is allowed; the reply is then received but passed to no one.
     */
    NetworkCallback listener = null;

    String TAG = "BaseNetworkRequest";
    /**
     * Shown in the debug log line to tell requests apart; empty unless a subclass sets it.
     */
    String subTag = "";

    BaseNetworkRequest(String url, NetworkCallback listener) {
        this.url = url;
        this.listener = listener;
    }

    public abstract void send();


    void execute(String method, Map<String, String> headers, Map<String, String> mapParams) {

        execute(method, headers, mapParams, null);
    }

    void execute(String method, Map<String, String> headers, JSONObject jsonObjParam) {

        execute(method, headers, null, jsonObjParam);
    }

    void execute(String method, Map<String, String> headers, Map<String, String> mapParams, JSONObject jsonObjParam) {

        Log.d(TAG, "--------------------" + "\n[" + subTag + "] execute" +
                "\nurl: " + url +
                "\nheaders: " + headers +
                "\nmapParams: " + mapParams +
                "\njsonObjParam : " + jsonObjParam +
                "\n--------------------");

        if( (method == null) || (method.isEmpty()) )
            method = "GET";

        NetworkHelper<JSONObject> network = new NetworkHelper<>(url, method, NetworkHelper.getCONVERTER_JSON_OBJECT() );

        if(headers != null) {
            // Skip null keys and replace null values with empty strings
            Map<String, String> mapHeader = new HashMap<>();
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                if(entry.getKey() == null)
                    continue;

                mapHeader.put(entry.getKey(), (entry.getValue() == null) ? "" : entry.getValue());
            }

            network.addHeaders(mapHeader);
        }

        // Replaced with an empty map so the form branch below never receives null when no JSON
        // body is given.
        if(mapParams == null)
            mapParams = new HashMap<>();

        Function2<Result, JSONObject, Unit> result = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject data) {

                // Prefer the error code and message from the response body, fall back to the result
                int errorCode   = -1;
                String errorMsg = "";
                if(data != null && data.length() > 0) {
                    // -1 marks an absent code, so a body that reports -1 itself also falls back to
                    // result.getCode(); e.g. {"errorCode":0} keeps 0, while {} skips this block
                    // and uses the Result's code.
                    errorCode = data.optInt("errorCode", -1);
                    errorMsg = data.optString("errorMessage");
                }

                if(errorCode == -1)
                    errorCode = result.getCode();

                if(errorMsg.isEmpty())
                    errorMsg = result.getMessage();

                if(listener != null)
                    listener.onCompleted(errorCode, errorMsg, data);

                return null;
            }
        };

        // A JSON body wins over map parameters; if both are given, mapParams is not sent.
        if(jsonObjParam != null) {
            network.execute(jsonObjParam, result);
        } else {
            network.execute(mapParams, result);
        }
    }
}
