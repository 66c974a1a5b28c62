/*
 * Runs as the callback given to loadCustomSettings and syncs the device's channels with the loaded
 * custom settings. Nothing happens below Android O or when no settings were loaded. Otherwise
 * channels are created or refreshed, channels listed as removed are deleted, and "default" is
 * deleted when only custom channels are in use.
 */
package com.zalvovan.pushnotification.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Build

internal class UpdateCustomChannelsAction(private val context: Context) : () -> Unit {

    override fun invoke() {
        val notificationSettings = NotificationCustomSettings.getAllNotificationSettings()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationSettings.size > 0) {
            // Apps targeting SDK 33 or higher get every custom channel created up front.
            if (NotificationChannelManager.isTargetingMoreThanTiramisu(context)) {
                notificationSettings.forEach { customSettings ->
                    NotificationChannelManager.createCustomChannel(context, customSettings)
                }
            } else {
                // Only channels that already exist on the device are updated
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager

                // Each existing channel is compared with each setting, so the work grows with the
                // product of the two counts.
                notificationManager.notificationChannels.forEach { notificationChannel ->
                    notificationSettings.forEach { customSettings ->
                        if (notificationChannel.id == customSettings.channelId) {
                            NotificationChannelManager.createCustomChannel(context, customSettings)
                        }
                    }
                }
            }

            val removedChannelList = NotificationCustomSettings.removedChannelIdList
            if (removedChannelList.isNotEmpty()) {
                NotificationChannelManager.deleteNotificationChannel(context, removedChannelList)
            }

            // "default" is deleted only after the custom channels have been set up.
            if (NotificationCustomSettings.useOnlyCustomChannels()) {
                NotificationChannelManager.deleteNotificationChannel(context, arrayListOf("default"))
            }
        }
    }
}
