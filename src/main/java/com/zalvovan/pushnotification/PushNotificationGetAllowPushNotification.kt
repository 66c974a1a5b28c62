/*
 * Fetches the user's push allow settings from the server once a registration token lookup
 * finishes. It reports an error with default allow types if there is no token or validation fails.
 * Otherwise it sends a GET to the gateway and parses the JSON reply into AllowTypes. Every outcome
 * reaches wrappedListener through PushNotification.handler, and each failure path pairs its Result
 * with the default allow types.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.text.TextUtils

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.notification.NotificationUtils

import org.json.JSONException
import org.json.JSONObject

/**
 * The lazy delegates are read only on failure paths, so the defaults and the code base are
 * computed only when an error must be reported.
 */
internal class PushNotificationGetAllowPushNotification(
    private val context: Context,
    private val wrappedListener: (Result, PushNotification.AllowTypes) -> Unit,
    private val defaultAllowTypesDelegate: Lazy<PushNotification.AllowTypes>,
    private val detailCodeBaseDelegate: Lazy<Int>
) : ((Pair<String?, String?>) -> Unit) {
    override fun invoke(it: Pair<String?, String?>) {
        val second = it.second
        if (second == null) {
            PushNotification.handler.post {
                // The first element of the pair becomes the error message, and the detail code is
                // fixed at -1.
                wrappedListener.invoke(Result("GOOGLE_DOMAIN", 0x100002, -1, it.first), defaultAllowTypesDelegate.value)
            }
            return
        }

        val pushData = PushNotification.makePushData(context, second)

        val validateResult = with(PushNotification) { pushData.validate() }
        // 0 and -3 are accepted validation results
        if (validateResult.first != 0 && validateResult.first != -3) {
            PushNotification.handler.post {
                // The detail code is the code base plus the validation code. For example, a base
                // of 1000 and a code of -2 give 998.
                wrappedListener.invoke(Result("NETMARBLES_DOMAIN", 0x100002, detailCodeBaseDelegate.value + validateResult.first, validateResult.second), defaultAllowTypesDelegate.value)
            }
            return
        }

        // TextUtils.isEmpty is true for null too, so a missing or empty session URL falls back to
        // the built-in path.
        val allowPushNotificationPath = SessionImpl.getInstance().getUrl("pushAllowPath").let { path ->
            if (TextUtils.isEmpty(path)) "/push/v1/push/allow" else path
        }
        val urlString = NotificationUtils.getGatewayUrlWithPath(allowPushNotificationPath)
        Log.d("PushNotification", urlString)

        val listener = HttpAsyncTask.HttpAsyncTaskListener { result, data ->
            if (result.isSuccess) {
                try {
                    val jsonObject = JSONObject(data)

                    // A reply without a "success" field is treated as a failure.
                    if (jsonObject.optBoolean("success", false)) {
                        // getJSONObject throws JSONException if resultData is absent, which lands
                        // in the catch below with the fixed parse error code.
                        val resultData = jsonObject.getJSONObject("resultData")
                        val allowTypes = PushNotification.AllowTypes(
                            PushNotification.parseAllowPushNotification(resultData, "allowNoticePush"),
                            PushNotification.parseAllowPushNotification(resultData, "allowGamePush"),
                            PushNotification.parseAllowPushNotification(resultData, "allowNightNoticePush")
                        )

                        PushNotification.handler.post {
                            wrappedListener.invoke(result, allowTypes)
                        }
                    } else {
                        // The server error code and message default to -1 and "" when absent, and
                        // the request path is appended to the message.
                        val resultCode = jsonObject.optInt("errorCode", -1)
                        val resultMessage = jsonObject.optString("errorMessage", "")

                        PushNotification.handler.post {
                            wrappedListener.invoke(Result(0x100003, resultCode, "resultCode : $resultCode, resultMessage : $resultMessage ($allowPushNotificationPath)"), defaultAllowTypesDelegate.value)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()

                    PushNotification.handler.post {
                        wrappedListener.invoke(Result(0x100003, -8903201, "${e.message} ($allowPushNotificationPath)"), defaultAllowTypesDelegate.value)
                    }
                }
            } else {
                PushNotification.handler.post {
                    // Transport failures keep the task's own detail code and add the HTTP status
                    // to the message.
                    wrappedListener.invoke(Result(0x100004, result.detailCode, "${result.message} : ${result.httpStatusCode} ($allowPushNotificationPath)"), defaultAllowTypesDelegate.value)
                }
            }
        }

        // The registration token is sent as registrationId, alongside the game code and player ID
        // taken from the validated push data.
        val reqParam = mapOf<String, Any?>(
            "serviceCode" to pushData.gameCode,
            "registrationId" to second,
            "userKey" to pushData.playerID
        )

        val task = HttpAsyncTask(urlString, "GET")
        task.addHeader("Accept", "application/json")
        task.execute(reqParam, listener)
    }
}
