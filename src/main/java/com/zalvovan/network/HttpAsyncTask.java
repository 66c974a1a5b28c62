/*
 * Runs one HTTP call on a shared cached thread pool and posts the outcome back through a
 * main-looper Handler. The execute variants only choose the target URL, the body bytes and the
 * Content-Type, then pass to run, which calls the static request. executeBitmap decodes the answer
 * into an image instead. NetworkHelper also calls request directly and reuses the pool, the
 * handler and the default time-out. Headers live on the instance and are read on the worker, so
 * addHeader calls belong before execute.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Result;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request off the main thread; the listener hears on the main thread. Code 0 for a 2xx
 * answer, 65538 for any other status (the body still comes), 65539 when the server can't be
 * reached, 65540 on a time-out.
 */
public class HttpAsyncTask {
    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    public interface HttpAsyncTaskBitmapListener {
        void onReceive(Result result, Bitmap bitmap);
    }

    /** What came back: the result and the raw body (null when nothing came). */
    static class Response {
        final Result result;
        final byte[] body;

        Response(Result result, byte[] body) {
            this.result = result;
            this.body = body;
        }

        String text() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * The cached pool starts a thread for each concurrent request and reuses idle ones.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener runs on the UI thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used for the connect time-out and for the read time-out alike, 10 s each.
     */
    static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    private final String url;
    private final String method;
    /**
     * Keeps insertion order; adding the same key again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /** GET sends the parameters in the query, any other method as a form body. */
    public void execute(Map<String, ?> params, HttpAsyncTaskListener listener) {
        Uri.Builder query = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // A null value is sent as an empty string: {a=1, b=null} encodes to "a=1&b=".
                query.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        // Null when no parameters were added.
        String encoded = query.build().getEncodedQuery();
        if ("GET".equalsIgnoreCase(method)) {
            // Uses "&" when the URL already has a query: "/p?x=1" with "a=1" becomes "/p?x=1&a=1".
            String target = encoded == null ? url : url + (url.contains("?") ? "&" : "?") + encoded;
            run(target, null, listener);
        } else {
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            // Empty parameters still send a zero-length body.
            run(url, encoded == null ? new byte[0] : encoded.getBytes(StandardCharsets.UTF_8), listener);
        }
    }

    public void execute(JSONObject body, HttpAsyncTaskListener listener) {
        headers.put("Content-Type", "application/json");
        run(url, body.toString().getBytes(StandardCharsets.UTF_8), listener);
    }

    public void execute(HttpAsyncTaskListener listener) {
        // Sends no body, whatever the method.
        run(url, null, listener);
    }

    public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {
        executor.execute(() -> {
            Response response = request(url, method, headers, null, DEFAULT_TIMEOUT_MILLIS);
            // Decoding is tried only on a 2xx answer with a body; bytes that aren't an image give
            // a success with a null bitmap.
            Bitmap bitmap = response.result.isSuccess() && response.body != null
                    ? BitmapFactory.decodeByteArray(response.body, 0, response.body.length) : null;
            mainHandler.post(() -> listener.onReceive(response.result, bitmap));
        });
    }

    private void run(String target, byte[] body, HttpAsyncTaskListener listener) {
        executor.execute(() -> {
            Response response = request(target, method, headers, body, DEFAULT_TIMEOUT_MILLIS);
            // The UTF-8 text is decoded inside the posted task, so on the main thread.
            mainHandler.post(() -> listener.onReceive(response.result, response.text()));
        });
    }

    /**
     * Synchronous; it blocks the calling thread, and failures come back as result codes rather
     * than exceptions.
     */
    static Response request(String url, String method, Map<String, String> headers, byte[] body, int timeoutMillis) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection has no PATCH: it goes as POST, named in X-HTTP-Method-Override.
            boolean patch = "PATCH".equalsIgnoreCase(method);
            connection.setRequestMethod(patch ? "POST" : method);
            if (patch) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Output is opened only when there is a body.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Statuses below 400 read the normal stream, so 3xx bodies come through; 4xx and 5xx
            // read the error stream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] bytes = in == null ? null : readAll(in);
            // 204 gives code 0 with an empty body; 304 and 404 give 65538 with whatever body came.
            // The status also goes into the Result.
            boolean success = status >= 200 && status < 300;
            return new Response(new Result(success ? 0 : 65538, success ? "Success" : "HTTP status " + status, status), bytes);
        } catch (SocketTimeoutException e) {
            return new Response(new Result(65540, "Network timeout: " + e.getMessage()), null);
        } catch (IOException | IllegalArgumentException e) {
            return new Response(new Result(65539, "Network is unavailable: " + e.getMessage()), null);
        } finally {
            // Runs after the body was read, and also after a failure.
            if (connection != null) connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream ends; try-with-resources closes it.
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
