/*
 * Turns a WorkManager job's input data into a PushNotificationPayload and passes it to the
 * subclass's localNotification once image loading has finished. doWork first compares the app's
 * foreground state with the stored foreground-notification setting. It then copies fixed input
 * keys and any listed extras into the payload. Finally it hands the payload to ImageLoader and
 * blocks the worker thread on a latch until the loader's callback has posted the notification.
 */
package com.zalvovan.pushnotification.local

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.util.concurrent.CountDownLatch

abstract class AbstractLocalNotificationWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    abstract fun getIntent(payload: PushNotificationPayload): Intent?
    abstract fun localNotification(payload: PushNotificationPayload)

    override fun doWork(): Result {
        val appForeground = NotificationUtils.isAppForeground(applicationContext)
        val pushNotificationDataManager = PushNotificationDataManager(applicationContext)
        val enabledForegroundLocalNotification = pushNotificationDataManager.enabledForegroundLocalNotification()
        // Skipping still returns success, so WorkManager does not retry the job; posting is
        // suppressed only when the app is in the foreground and the setting is off.
        if (appForeground && !enabledForegroundLocalNotification) {
            Log.d(TAG, "Foreground Local Notification Disabled")
            return Result.success()
        }
        val payload = PushNotificationPayload()
        payload.notificationID = inputData.getInt("notificationID",0)
        // Absent keys fall back to defaults, e.g. a job without groupID or groupKey gets 300000000
        // and "Local".
        payload.groupID = inputData.getInt("groupID",300000000)
        payload.groupKey = inputData.getString("groupKey") ?: "Local"
        // Both an absent title and a blank one (such as "  ") fall back to the application's
        // label.
        payload.title = inputData.getString("title")?.run {
            if (this.isNotBlank()) {
                this
            } else {
                applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
            }
        } ?: applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()

        payload.message = inputData.getString("alert") ?: ""
        payload.type = inputData.getInt("type",0)
        payload.executeUrl = inputData.getString("url") ?: ""
        payload.fileUrl = inputData.getString("fileUrl") ?: ""
        payload.bigTitle = inputData.getString("big-title") ?: ""
        payload.bigMessage = inputData.getString("big-alert") ?: ""
        payload.largeIconUrl = inputData.getString("large-icon") ?: ""
        payload.customChannelID = inputData.getString("channelId") ?: ""

        payload.pushSendType = PushNotificationPayload.SendType.TYPE_LOCAL_PUSH

        // Only keys named in the "extraKeys" array are copied; each "extras_" occurrence is
        // removed, so "extras_userId" becomes "userId", and keys with no stored value are skipped.
        val extraKeys = inputData.getStringArray("extraKeys")
        extraKeys?.let { keys ->
            val extras = hashMapOf<String, Any>()
            for (key in keys) {
                // Stored input keys carry an "extras_" prefix that is stripped for the payload
                val realKey = key.replace("extras_", "")
                val value = inputData.keyValueMap[key]
                if (value != null) {
                    extras[realKey] = value
                }
            }

            payload.extras = extras
        }

        // The notification is built only from inside the loader callback, which may run on another
        // thread; doWork waits for it before returning success.
        val latch = CountDownLatch(1)
        ImageLoader().setImageBitmapFromPayload(payload) {
            try {
                Log.d(TAG, "doWork - PayLoad: $payload")
                localNotification(payload)
            } finally {
                latch.countDown()
            }
        }
        // Waits with no timeout; because countDown sits in a finally block, the wait also ends
        // when localNotification throws.
        latch.await()

        return Result.success()
    }

    companion object {
        private const val TAG = "LocalNotificationWorker"
    }
}
