/*
 * Wraps a caller's registration listener so each result is logged as an API callback and a debug
 * line before being forwarded unchanged.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal class PushNotificationRegisterForRemoteNotification(private val methodInfo: String, private val listener: (Result) -> Unit) : ((Result) -> Unit) {
    override fun invoke(it: Result) {
        Log.APICallback(methodInfo, it.toString())

        PushNotificationLogger.d("registerForRemoteNotification callback result : $it")

        listener.invoke(it)
    }
}
