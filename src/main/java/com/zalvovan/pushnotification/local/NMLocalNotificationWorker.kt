/*
 * Posts the local notification through NotificationController, with a PendingIntent that opens the
 * app's launch activity when tapped. getIntent builds that launch Intent with the execute URL, the
 * payload extras converted to a Bundle, and a click action derived from the package name.
 * localNotification wraps the Intent using the notification ID as the request code.
 */
package com.zalvovan.pushnotification.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.work.WorkerParameters
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.io.Serializable

open class NMLocalNotificationWorker(context: Context, workerParams: WorkerParameters) :
    AbstractLocalNotificationWorker(context, workerParams) {

    override fun localNotification(payload: PushNotificationPayload) {
        Log.d(TAG, "localNotification - payload: $payload")

        // Using notificationID as the request code gives notifications with different IDs separate
        // PendingIntents even though their Intents share the same action and component.
        val pendingIntent: PendingIntent? = this.getIntent(payload)?.let {
            PendingIntent.getActivity(
                applicationContext, payload.notificationID, it,
                NotificationUtils.getUpdateCurrentFlag()
            )
        }

        NotificationController().showNotification(applicationContext, payload, pendingIntent)
    }

    override fun getIntent(payload: PushNotificationPayload):Intent? {
        // When the package has no launch intent, null is returned and localNotification passes a
        // null PendingIntent to the controller.
        applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.also { intent ->

            if (payload.executeUrl.isNotEmpty()) {
                intent.putExtra("pushExecuteUrl", payload.executeUrl)
            }

            payload.extras?.let { extras ->
                intent.putExtras(getExtrasBundle(extras))
            }
            // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
            // delivers to an existing top instance instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.action = applicationContext.packageName + ".push.action.CLICK"

            return intent
        }
        return null
    }
    private fun getExtrasBundle(extras: Map<String, Any>): Bundle {
        val bundle = Bundle()
        // Each value goes through its typed put method; Parcelable is tested before Serializable,
        // so a value implementing both is stored as Parcelable.
        for ((key, value) in extras) {
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> bundle.putString(key, value as String)
            }
        }
        return bundle
    }

    companion object {
        const val TAG = "NMLocalNotificationWorker"
    }
}
