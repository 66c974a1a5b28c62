/*
 * Groups helpers for the push notification code. They cover foreground detection, a rolling
 * notification id stored through PushNotificationDataManager, and checks of the main switch, a
 * channel and the posting permission. They also cover channel cleanup, the app label, gateway URL
 * building and PendingIntent flags. showNotification hands each call to a new
 * NotificationController, so this object holds no notification state.
 */
package com.zalvovan.pushnotification.notification

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

internal object NotificationUtils {
    /**
     * Upper bound for stored notification ids; at or above it, numbering restarts at 1.
     */
    private const val CHANNEL_ID_LIMIT = 200000000

    fun isAppForeground(context: Context): Boolean {
        val myPid = Process.myPid()

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The list can be null; if this process is not in it, the app is reported as not in the
        // foreground.
        am.runningAppProcesses?.forEach {
            if (it.pid == myPid) {
                return it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }

        return false
    }

    fun getNotificationId(context: Context): Int {
        val pushDataManager = PushNotificationDataManager(context)
        val notificationID = pushDataManager.getNotificationID()
        // Example: a stored 5 returns 6 and stores 6; a stored value of 200000000 or more resets
        // to 0, so 1 is returned and stored.
        val currentID = if (notificationID >= CHANNEL_ID_LIMIT) {
            0
        }
        else {
            notificationID
        }
        val nextID = currentID + 1
        pushDataManager.setNextNotificationID(nextID)
        return nextID
    }

    fun isNotificationEnabled(context: Context, receivedChannelId: String = ""): Boolean {
        val isMainSwitchEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        var isChannelEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            try {
                // An empty id checks the "default" channel. If the lookup or the importance read
                // throws, the catch leaves isChannelEnabled true, so the main switch alone
                // decides.
                with(notificationManager.getNotificationChannel(receivedChannelId.ifEmpty { "default" })) {
                    if (importance == NotificationManager.IMPORTANCE_NONE) {
                        isChannelEnabled = false
                    }
                }
            } catch(e: Exception) {

            }
        }

        return isMainSwitchEnabled && isChannelEnabled
    }

    fun showNotification(context: Context, payload: PushNotificationPayload, clickIntent: PendingIntent?, dismissIntent: PendingIntent?) =
        NotificationController().showNotification(context, payload, clickIntent, dismissIntent)

    fun removeAllNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Deletes every channel the app has registered, including "default"; createChannel
            // registers a channel again for the next notification.
            notificationManager.notificationChannels.forEach { notificationManager.deleteNotificationChannel(it.id) }
        }
    }

    /** Null below Android 13, where posting needs no permission. */
    fun hasPostNotificationsPermission(context: Context): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        else null

    fun getApplicationName(context: Context): String {
        var applicationName = ""
        // Returns an empty string when no package manager is available.
        context.packageManager?.let { packageManager ->
            applicationName = context.applicationInfo.loadLabel(packageManager).toString()
        }
        return applicationName
    }

    fun getGatewayUrlWithPath(path: String): String {
        // An empty gatewayUrl_push falls back to the platform gateway URL.
        val baseUrl = SessionImpl.getInstance().getUrl("gatewayUrl_push")

        val gatewayUri =
            Uri.parse(
                if (TextUtils.isEmpty(baseUrl)) {
                    PlatformDetails.getGatewayUrl()
                } else {
                    baseUrl
                }
            )
        val gatewayBuilder = gatewayUri.buildUpon()

        // Each segment is appended separately, so "a/b" adds two path segments, and Uri.Builder
        // encodes their characters.
        val paths = path.split("/")
        for (p in paths) {
            gatewayBuilder.appendPath(p)
        }

        return gatewayBuilder.build().toString()
    }

    fun getUpdateCurrentFlag(): Int {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops the receiving side from altering the intent.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
