/*
 * Registers a single runtime broadcast receiver for the app's push-click action and turns each
 * click broadcast into a click log and, optionally, a browser launch. The receiver is created and
 * registered only on the first call, and the object keeps it for the life of the process. Each
 * click reads the pushClickLog JSON written by the FCM listener service, and the execute URL opens
 * only for http or https schemes.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

object NotificationClickReceiver {

    private const val TAG = "NotificationClick"
    private var mOnNewIntentReceiver: BroadcastReceiver? = null

    internal fun setOnIntentEventReceiver(context: Context) {
        Log.d(TAG, "Set intent event receiver")

        // Later calls do nothing, so the receiver is never registered twice.
        if (mOnNewIntentReceiver == null) {
            mOnNewIntentReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    context?.let { pushClick(it, intent) }
                        ?: Log.w(TAG, "Context is null")
                }
            }
            IntentFilter().let {
                it.addAction("${context.packageName}.push.action.CLICK")
                // RECEIVER_EXPORTED is passed only when both the target SDK is above 33 and the
                // device runs API 33 or higher; otherwise the two-argument registration is used.
                if (context.applicationInfo.targetSdkVersion > 33 && Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(mOnNewIntentReceiver, it, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(mOnNewIntentReceiver, it)
                }
            }
        }
    }

    private fun pushClick(context: Context, intent: Intent?) {
        intent?.run {
            // Log received event
            getStringExtra("broadcastSenderName")?.let {
                Log.d(TAG, "Received new intent event from $it")
            }

            // Send push click log
            getStringExtra("pushClickLog")?.let {
                JSONObject(it).apply {
                    var abTest: Int? = null
                    optString("gameCode").let { gameCode ->
                        optString("pushId").let { pushId ->
                            if (has("abTest")) {
                                abTest = optInt("abTest", -1)
                            }
                            // Clicks with an empty game code are not logged.
                            if (gameCode.isNotEmpty()) {
                                PushNotificationLog.clickNotification(gameCode, pushId, abTest)
                            }
                        }
                    }
                }
            }

            // Open URL on web browser
            getStringExtra("pushExecuteUrl")?.let {
                val executeUri = Uri.parse(it)
                val scheme = executeUri.scheme
                // A URI with no scheme gives null, which matches neither comparison, so only
                // non-empty http or https URLs open; the new-task flag is set because the launch
                // comes from a receiver context.
                if (it.isNotEmpty() && (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true))) {
                    val executeIntent = Intent(Intent.ACTION_VIEW, executeUri)
                    executeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(executeIntent)
                }
            }
        }
    }
}
