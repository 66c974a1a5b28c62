/*
 * Reports a swiped-away remote notification to the push log, using the game code, push id and
 * abTest value carried in the intent's extras.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalvovan.pushnotification.impl.PushNotificationLog

/** Logs a remote notification that the player swiped away. */
class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // hasExtra keeps a missing abTest apart from a sent 0: a missing one is passed as null.
        val abTest = if (intent.hasExtra("abTest")) intent.getIntExtra("abTest", 0) else null
        PushNotificationLog.dismissNotification(intent.getStringExtra("gameCode").orEmpty(), intent.getStringExtra("pushId").orEmpty(), abTest)
    }
}
