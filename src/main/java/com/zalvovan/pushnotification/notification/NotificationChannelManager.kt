/*
 * Registers Android notification channels and tells callers which channel id to post on.
 * createChannel first tries a channel described by custom settings matched to the payload's send
 * type and custom channel id. It falls back to a fixed "default" channel when nothing matches or
 * the device is below Android O. Each method that touches channels checks the SDK level first, so
 * on older devices they can return an id but register nothing. Deletion and the bulk refresh in
 * UpdateCustomChannelsAction use the same creation path.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.zalvovan.pushnotification.PushNotificationPayload

internal class NotificationChannelManager {

    companion object {

        fun createChannel(context: Context, payload: PushNotificationPayload): String {
            var result = ""

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Settings are read on the next line straight after this call, without waiting on
                // the empty callback.
                NotificationCustomSettings.loadCustomSettings(context) {}
                val customSettings = NotificationCustomSettings.getNotificationSettingsFromChannelId(
                    payload.pushSendType,
                    payload.customChannelID,
                )
                // A settings entry with an empty channel id counts as no match, so result stays
                // empty and the default channel is used.
                if (customSettings != null && customSettings.channelId.isNotEmpty()) {
                    result = createCustomChannel(context, customSettings)
                }
            }

            if (result.isEmpty()) {
                result = createDefaultChannel(context)
            }

            return result
        }

        fun updateCustomChannels(context: Context) {
            NotificationCustomSettings.loadCustomSettings(context, UpdateCustomChannelsAction(context))
        }

        fun createDefaultChannel(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Registering an id that already exists updates its name and description instead
                // of adding a second channel, so this can run for every notification without
                // piling up channels.
                val notificationChannel = NotificationChannel(
                    "default",
                    NotificationUtils.getApplicationName(context),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = ""
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    lightColor = Color.GREEN
                    enableLights(true)
                    enableVibration(true)
                }

                notificationManager.createNotificationChannel(notificationChannel)
            }

            return "default"
        }

        internal fun isTargetingMoreThanTiramisu(context: Context): Boolean {
            // True when the app's target SDK is 33 or higher; UpdateCustomChannelsAction uses it
            // to choose between creating every custom channel and refreshing only existing ones.
            return context.applicationInfo.targetSdkVersion >= 33
        }

        internal fun createCustomChannel(context: Context, notificationSettings: NotificationCustomSettings.NotificationSettings): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val notificationChannel = NotificationChannel(
                    notificationSettings.channelId,
                    notificationSettings.getChannelNameByDeviceLanguage(),
                    notificationSettings.getImportance()
                ).apply {
                    description =  notificationSettings.getChannelDescriptionByDeviceLanguage()
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    lightColor = Color.GREEN
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(notificationSettings.showBadge)
                }

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // The id is returned even below Android O, where nothing was registered, so callers
            // can pass it to the notification builder unchanged.
            return notificationSettings.channelId
        }

        internal fun deleteNotificationChannel(context: Context, deleteChannelIdList: ArrayList<String>) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                deleteChannelIdList.forEach { channelId ->
                    notificationManager.deleteNotificationChannel(channelId)
                }
            }
        }
    }
}
