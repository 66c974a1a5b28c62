/*
 * Wraps a result listener so that each Result is written to the API callback log and the push
 * logger, then passed unchanged to the wrapped listener.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

private class LoggingResultListener(
    private val methodInfo: String,
    private val listener: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        Log.APICallback(methodInfo, result.toString())
        PushNotificationLogger.d("setAllowPushNotification callback result : $result")
        listener.invoke(result)
    }
}
