/*
 * Turns a push-update HTTP result and its JSON body into the Result given to the listener, always
 * posted through PushNotification.handler. The body is read only when the request succeeded or
 * returned code 65538. In that case an errorCode of 0 saves the push info built from pushData,
 * logs the update for the game code, and passes the original result on. Any other result code is
 * reported as a transport failure tagged with the path.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

private class UpdatePushResponseHandler(
    private val pushData: PushNotification.PushData,
    private val listener: (Result) -> Unit,
    private val path: String
) : (Result, JSONObject) -> Unit {

    override fun invoke(result: Result, response: JSONObject) {
        if (result.isSuccess || result.code == 65538) {
            Log.d("PushNotification", "$result, $response")
            // optInt gives -1 when errorCode is missing, and that value is handled on its own
            // below.
            val errorCode = response.optInt("errorCode", -1)
            val errorMessage = response.optString("errorMessage")
            if (errorCode == 0) {
                // The push info is stored and logged before the listener runs, so the listener
                // already sees the saved state.
                pushData.pushDM.savePushInfo(PushNotification.makePushInfoWithPushData(pushData))
                PushNotificationLog.updatePush(pushData.gameCode)
                PushNotification.handler.post { listener.invoke(result) }
            } else {
                PushNotification.handler.post {
                    // A missing errorCode (-1) is reported like a transport failure. Any other
                    // nonzero code is reported as a server error that carries the server's code
                    // and message.
                    if (errorCode == -1) listener.invoke(
                        Result(
                            1048580,
                            result.detailCode,
                            result.message + " : " + result.httpStatusCode + " ($path)"
                        )
                    )
                    else listener.invoke(
                        Result(
                            1048579,
                            errorCode,
                            "errorCode : $errorCode, errorMessage : $errorMessage ($path)"
                        )
                    )
                }
            }
        } else {
            PushNotification.handler.post {
                listener.invoke(
                    Result(
                        1048580,
                        result.detailCode,
                        result.message + " : " + result.httpStatusCode + " ($path)"
                    )
                )
            }
        }
    }
}
