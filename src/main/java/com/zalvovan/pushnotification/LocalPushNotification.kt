/*
 * Schedules and cancels delayed local notifications through WorkManager. setLocalNotification
 * validates its input, obtains an id, and enqueues a one-time request. The request runs under the
 * unique name "NSP-Local-<id>", carries a common tag and a group tag, and holds the payload
 * flattened into Data. A cancel by id targets the unique name, and cancel-all targets the common
 * tag. The worker class is shared mutable state: a setter can change it, but manifest meta-data
 * overrides it on each scheduling. The foreground flag is delegated to
 * PushNotificationDataManager.
 */
package com.zalvovan.pushnotification

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalvovan.Log
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.local.NMLocalNotificationWorker
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.util.Utils
import java.util.concurrent.TimeUnit

object LocalPushNotification {
    private const val TAG = "LocalPushNotification"

    private const val KEY_LOCAL_NOTIFICATION_WORKER = "com.zalvovan.pushnotification.Worker"
    private var workerClass: Class<out ListenableWorker> = NMLocalNotificationWorker::class.java

    fun setLocalNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload): Int {
        PushNotificationLog.printAPICalledLog("Int", context, "seconds" to seconds, "groupID" to groupID, payload)
        Log.d(TAG, "setNotification - seconds: $seconds, groupID: $groupID, payload: $payload")

        // Each rejection has its own return code: -1 for seconds, -2 for groupID and -4 for an
        // empty message. On success the method returns the id from NotificationUtils.
        if (seconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0.")
            return -1
        }

        if (groupID < 0) {
            Log.d(TAG, "groupID must be equal to or greater than 0.")
            return -2
        }

        if (payload.message.isEmpty()) {
            Log.d(TAG, "payload.content is empty.")
            return -4
        }

        // An id is requested only after every validation has passed.
        val notificationID = NotificationUtils.getNotificationId(context)
        setNotification(context, seconds, groupID, payload, notificationID)
        Log.d(TAG, "setNotification - notificationID: $notificationID")
        return notificationID
    }

    fun cancelLocalNotification(context: Context, notificationID: Int): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context, notificationID)
        Log.d(TAG, "cancelNotification - notificationID: $notificationID")

        // Any id above zero returns true, whether or not matching work exists.
        if (notificationID <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.")
            return false
        }

        WorkManager.getInstance(context).cancelUniqueWork("NSP-Local-$notificationID")
        return true
    }

    fun cancelAllLocalNotifications(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("void", context)
        Log.d(TAG, "cancelAllNotification")
        // Every scheduled request carries this tag, so pending notifications in all groups are
        // cancelled.
        WorkManager.getInstance(context).cancelAllWorkByTag("NSP-Local-Notification")
        return true
    }

    fun setEnabledForegroundLocalNotification(context: Context, enable: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, enable)
        Log.d(TAG, "setEnabledForegroundNotification - enable: $enable")
        PushNotificationDataManager(context).setEnabledForegroundLocalNotification(enable)
    }

    fun enabledForegroundLocalNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        val enable = PushNotificationDataManager(context).enabledForegroundLocalNotification()
        Log.d(TAG, "enabledForegroundNotification - enable: $enable")
        return enable
    }

    fun setLocalNotificationWorker(workerClass: Class<out ListenableWorker>) {
        PushNotificationLog.printAPICalledLog("void", workerClass)
        Log.d(TAG, "setNotificationWorker - workerClass: ${workerClass.name}")
        // The class is kept for the life of the process, but a meta-data worker set in the
        // manifest replaces it at the next scheduling.
        LocalPushNotification.workerClass = workerClass
    }

    private fun setNotification(context: Context, seconds: Int, groupID: Int, payload: PushNotificationPayload, notificationID: Int) {
        // Read on every scheduling. When it is set, it overwrites workerClass permanently, and
        // even a failed lookup resets workerClass to the default, discarding a class passed to the
        // setter.
        val customWorkerName = Utils.getMetaDataString(context, KEY_LOCAL_NOTIFICATION_WORKER)
        if (!customWorkerName.isNullOrBlank()) {
            Log.d(TAG, "setNotification - customWorker: $customWorkerName")

            // forName throws ClassNotFoundException for an unknown name, and asSubclass throws
            // ClassCastException when the class is not a ListenableWorker. Both cases fall back to
            // NMLocalNotificationWorker.
            workerClass = try {
                (Class.forName(customWorkerName).asSubclass(ListenableWorker::class.java))
            } catch (e: ClassCastException) {
                e.printStackTrace()
                NMLocalNotificationWorker::class.java
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                NMLocalNotificationWorker::class.java
            }
        }

        // The worker receives the offset id, while the tag uses the raw one. For example, groupID
        // 5 puts groupID 300000005 and groupKey "NSP-Local-300000005" into Data, but tags the
        // request "NSP-Local-Group-5".
        val realGroupID = 300000000 + groupID

        val workRequest = OneTimeWorkRequest.Builder(workerClass)
            .setInputData(payloadToWorkData(notificationID, realGroupID, payload))
            .setInitialDelay(seconds.toLong(), TimeUnit.SECONDS)
            .addTag("NSP-Local-Notification")
            .addTag("NSP-Local-Group-$groupID")
            .build()

        val workManager = WorkManager.getInstance(context)
        // Under APPEND, if unfinished work already has this unique name, the new request is
        // chained after it rather than replacing it.
        workManager.enqueueUniqueWork("NSP-Local-$notificationID",
                ExistingWorkPolicy.APPEND, workRequest)
    }

    private fun payloadToWorkData(localNotificationID: Int, localGroupID: Int, payload: PushNotificationPayload): Data {
        val workData = Data.Builder()
                .putInt("notificationID", localNotificationID)
                .putInt("groupID", localGroupID)
                .putString("groupKey", "NSP-Local-$localGroupID")
                .putString("title", payload.title)
                .putString("alert", payload.message)
                .putInt("type", payload.type)
                .putString("url", payload.executeUrl)
                .putString("fileUrl", payload.fileUrl)
                .putString("large-icon", payload.largeIconUrl)
                .putString("big-title", payload.bigTitle)
                .putString("big-alert", payload.bigMessage)
                .putString("channelId", payload.customChannelID)

        // Extras keys are prefixed, so "a" becomes "extras_a", and the prefixed names are listed
        // under "extraKeys" for the worker. Values must be types that Data accepts, or putAll
        // throws IllegalArgumentException.
        payload.extras?.let { extras ->
            val keyMap: Map<String, Any?> =
                extras.mapKeys { "extras_" + it.key }

            val extraKeys: Array<String> = keyMap.keys.toTypedArray()

            workData.putStringArray("extraKeys", extraKeys)
            workData.putAll(keyMap)
        }

        return workData.build()
    }
}
