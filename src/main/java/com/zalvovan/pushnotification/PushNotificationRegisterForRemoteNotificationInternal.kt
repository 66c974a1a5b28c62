/*
 * Handles the token lookup for internal registration. Without a token, it posts a GOOGLE_DOMAIN
 * error to the optional listener. Otherwise it saves the token and pushes it to the server.
 */
package com.zalvovan.pushnotification

import android.content.Context

import com.zalvovan.Result

internal class PushNotificationRegisterForRemoteNotificationInternal(
    private val context: Context,
    private val updateType: String?,
    private val savedWorld: String?,
    private val listener: ((Result) -> Unit)?
) : ((Pair<String, String?>) -> Unit) {
    override fun invoke(it: Pair<String, String?>) {
        val second = it.second
        if (second == null) {
            PushNotification.handler.post {
                listener?.invoke(Result("GOOGLE_DOMAIN", 0x100002, -1, it.first))
            }
            return
        }

        // The token is stored locally before the server update, regardless of how that update
        // turns out.
        PushNotification.getPushDM(context).saveRegistrationId(second)
        // A null update type defaults to "U", and a null listener becomes a no-op. savedWorld is
        // forwarded as given, such as the previous world for a "D" request.
        PushNotification.updatePushToServer(context, second, updateType ?: "U", savedWorld, listener ?: { _: Result -> })
    }
}
