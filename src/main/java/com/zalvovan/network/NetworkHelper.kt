/*
 * Wraps HttpAsyncTask.request with retries and typed conversion, running on HttpAsyncTask's pool
 * and answering through its main-thread handler. Callers set headers and the tuning fields, then
 * call one execute variant. Each variant fixes the target and body and hands off to run, which
 * retries, converts the text with the converter and posts to the listener. The listener's return
 * value R is discarded.
 */
package com.zalvovan.network

import android.net.Uri
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * An HTTP request whose answer is converted to T (a JSON object or the text), retried on a
 * missing answer or a 5xx status with a time-out that grows by retryMultiplier. The listener
 * hears on the main thread; a 2xx answer that doesn't convert gives code 196613.
 */
class NetworkHelper<T>(
    private val url: String,
    private val method: String,
    private val converter: Converter<T>
) {
    fun interface Converter<T> {
        @Throws(JSONException::class)
        fun convert(body: String?): T
    }

    companion object {
        @JvmStatic
        val CONVERTER_JSON_OBJECT: Converter<JSONObject> =
            Converter { body -> if (body.isNullOrBlank()) JSONObject() else JSONObject(body) }

        @JvmStatic
        val CONVERTER_STRING: Converter<String> = Converter { body -> body ?: "" }
    }

    private val headers = linkedMapOf<String, String>()
    /**
     * In seconds, taken from the shared millisecond default, so 10.
     */
    var timeoutSecond: Int = HttpAsyncTask.DEFAULT_TIMEOUT_MILLIS / 1000
    var requestQueueTag: String? = null
    /**
     * Extra attempts after the first; 0 means a single attempt.
     */
    var retryCount: Int = 0
    /**
     * Scales the time-out before each retry: 10 s, two retries and 1.5 give 10000, 15000 and 22500
     * ms.
     */
    var retryMultiplier: Float = 1f

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    fun addHeaders(headers: Map<String, String>) {
        this.headers.putAll(headers)
    }

    fun <R> execute(listener: (Result, T) -> R) = run(url, null, listener)

    /** GET sends the parameters in the query, any other method as a form body. */
    fun <R> execute(params: Map<String, Any?>, listener: (Result, T) -> R) {
        val query = Uri.Builder().apply {
            // A null value becomes an empty string.
            params.forEach { (key, value) -> appendQueryParameter(key, value?.toString() ?: "") }
        }.build().encodedQuery ?: ""
        if (method.equals("GET", true)) {
            // An empty query leaves the URL unchanged.
            run(if (query.isEmpty()) url else url + (if ("?" in url) "&" else "?") + query, null, listener)
        } else {
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            // Empty parameters give a zero-length body.
            run(url, query.toByteArray(), listener)
        }
    }

    fun <R> execute(body: JSONObject, listener: (Result, T) -> R) {
        headers["Content-Type"] = "application/json"
        run(url, body.toString().toByteArray(), listener)
    }

    /**
     * Raw bytes go as given, with no Content-Type set here.
     */
    fun <R> execute(body: ByteArray, listener: (Result, T) -> R) = run(url, body, listener)

    private fun <R> run(target: String, body: ByteArray?, listener: (Result, T) -> R) {
        HttpAsyncTask.executor.execute {
            // The tuning fields are read when the worker starts, not when execute is called.
            var timeoutMillis = timeoutSecond * 1000
            var response = HttpAsyncTask.request(target, method, headers, body, timeoutMillis)
            var retries = retryCount
            // Retries only while the status is 0 or 500 and above; a 2xx or 4xx ends the loop at
            // once.
            while (retries-- > 0 && response.result.httpStatusCode.let { it == 0 || it >= 500 }) {
                // toInt truncates, and a multiplier below 1 shrinks the time-out: 0.5 gives 10000,
                // then 5000, then 2500 ms.
                timeoutMillis = (timeoutMillis * retryMultiplier).toInt()
                response = HttpAsyncTask.request(target, method, headers, body, timeoutMillis)
            }
            var result = response.result
            val converted: T = try {
                converter.convert(response.text())
            } catch (e: JSONException) {
                // Only a success is replaced by 196613; a failed status keeps its own code.
                if (result.isSuccess) result = Result(196613, "JSON parse error: ${e.message}")
                // A custom converter must accept null, because a parse failure falls back to
                // convert(null).
                converter.convert(null)
            }
            // The listener runs on the main thread.
            HttpAsyncTask.mainHandler.post { listener(result, converted) }
        }
    }
}
