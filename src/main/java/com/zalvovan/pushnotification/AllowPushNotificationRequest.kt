/*
 * Registers which push types the player allows for the given push token by sending a POST to the
 * gateway, then reports the result to the wrapped listener through PushNotification.handler. Each
 * call checks the token, builds and validates push data, and returns success early when every
 * allow type is none. Otherwise it builds the JSON body, resolves the path and sends the request.
 * The HTTP callback reads the server's success flag, saves the allow code when it is true, and
 * turns every other outcome into an error Result.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.text.TextUtils
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the allowed push notification types to the server for the current push token.
 *
 * @param context Application context
 * @param allowTypes Push notifications range that is allowed to receive from the server.
 * @param wrappedListener Receives the result of setAllowPushNotification.
 * @param detailCodeBaseDelegate Base value added to the detail codes of failures.
 * @param serverJSONExceptionDelegate Detail code offset used when the server response cannot be parsed.
 */
private class AllowPushNotificationRequest(
    private val context: Context,
    private val allowTypes: PushNotification.AllowTypes,
    private val wrappedListener: (Result) -> Unit,
    private val detailCodeBaseDelegate: Lazy<Int>,
    private val serverJSONExceptionDelegate: Lazy<Int>
) : (Pair<String, String?>) -> Unit {

    override fun invoke(it: Pair<String, String?>) {
        // A null token stops the call, and the pair's first element becomes the error message.
        val currentToken = it.second
            ?: return returnError(Result("GOOGLE_DOMAIN", 1048578, -1, it.first))

        val pushData = PushNotification.makePushData(context, currentToken)
        val validateResult = PushNotification.validate(pushData)
        // A nonzero first value marks a validation failure, and its detail code is offset by the
        // base: a base of 100 with a validation value of 3 gives 103.
        if (validateResult.first != 0) {
            return returnError(
                Result(
                    "NETMARBLES_DOMAIN",
                    1048578,
                    detailCodeBaseDelegate.value + validateResult.first,
                    validateResult.second
                )
            )
        }

        // No request is sent and no allow flag is saved here, yet the listener still gets a
        // success Result.
        if (PushNotification.isAllNone(allowTypes)) {
            return returnSuccess()
        }

        val params = JSONObject()
        try {
            params.put("serviceCode", pushData.gameCode)
            params.put("registrationId", currentToken)
            params.put("userKey", pushData.playerID)
            PushNotification.addParams(params, "allowNoticePush", allowTypes.notice)
            PushNotification.addParams(params, "allowGamePush", allowTypes.game)
            PushNotification.addParams(params, "allowNightNoticePush", allowTypes.nightNotice)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // TextUtils.isEmpty is true for null as well as "", so a missing configured path also
        // falls back to the default.
        val path = SessionImpl.getInstance().getUrl("pushAllowPath").let { path ->
            if (TextUtils.isEmpty(path)) "/push/v1/push/allow"
            else path
        }

        val allowUrl = NotificationUtils.getGatewayUrlWithPath(path)
        Log.d("PushNotification", allowUrl)

        val listener = HttpAsyncTask.HttpAsyncTaskListener { result, response ->
            if (result.isSuccess) {
                try {
                    val responseJSON = JSONObject(response)
                    val success = responseJSON.optBoolean("success")
                    // optBoolean gives false when the key is missing, so such a response is
                    // treated as a server error. The allow code is saved before the listener is
                    // notified.
                    if (success) {
                        val allowCode = PushNotification.generateAllowCode(context, pushData.playerID, allowTypes)
                        pushData.pushDM.savePushAllowFlag(allowCode)

                        PushNotification.handler.post { wrappedListener.invoke(result) }
                    } else {
                        // A missing errorCode becomes -1, and that value is passed on as the
                        // detail code.
                        val errorCode = responseJSON.optInt("errorCode", -1)
                        val errorMessage = responseJSON.optString("errorMessage", "")
                        PushNotification.handler.post {
                            wrappedListener.invoke(
                                Result(
                                    1048579,
                                    errorCode,
                                    "resultCode : $errorCode, resultMessage : $errorMessage ($path)"
                                )
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A body that is not valid JSON gets the base detail code plus the parse-error
                    // offset. Both lazy values are read only when this branch runs.
                    PushNotification.handler.post {
                        wrappedListener.invoke(
                            Result(
                                1048579,
                                detailCodeBaseDelegate.value + serverJSONExceptionDelegate.value,
                                e.message + " ($path)"
                            )
                        )
                    }
                }
            } else {
                // A transport or HTTP failure keeps the task's own detail code, and the HTTP
                // status is appended to the message.
                PushNotification.handler.post {
                    wrappedListener.invoke(
                        Result(
                            1048580,
                            result.detailCode,
                            result.message + " : " + result.httpStatusCode + " ($path)"
                        )
                    )
                }
            }
        }

        // Both headers must be added before execute, because execute sends params as the body.
        HttpAsyncTask(allowUrl, "POST").run {
            addHeader("Content-Type", "application/json")
            addHeader("gameToken", pushData.gameToken)
            addHeader("gameVersion", Utils.getAppVersion(context))
            execute(params, listener)
        }
    }

    private fun returnSuccess() {
        PushNotification.handler.post {
            wrappedListener.invoke(Result(0, 2, "Success"))
        }
    }

    private fun returnError(error: Result) {
        PushNotification.handler.post {
            wrappedListener.invoke(error)
        }
    }
}
