/*
 * Handles the intents fired when a push notification is tapped or swiped away, running on the
 * IntentService worker thread. onHandleIntent reads the integer under the "type" key and branches
 * on it. The open branch sends a click log, then starts the embedded "executeIntent" or, if there
 * is none, the app's launcher activity. The dismiss branch only sends a dismiss log. Both log
 * helpers read the same gameCode, pushId and abTest extras and forward them to
 * PushNotificationLog.
 */
package com.zalvovan.pushnotification.impl

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zalvovan.core.ActivityManager

/**
 * Service : 알림을 클릭하거나, 삭제할때 액션을 처리하기 위한 클래스
 */
internal class NotificationExecuteService: IntentService("NotificationExecuteService") {

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent $intent")

        // The application context is handed to ActivityManager before the null check, so it is set
        // even for a null or unknown intent.
        ActivityManager.getInstance().setApplicationContext(applicationContext)

        if (intent != null) {
            // A missing "type" extra yields -1, which matches neither constant and falls through
            // to the unknown branch.
            when (intent.getIntExtra(INTENT_TYPE, -1)) {
                INTENT_TYPE_OPEN -> {
                    Log.d(TAG, "INTENT_TYPE_OPEN")
                    val extras: Bundle? = intent.extras
                    // With no extras at all, nothing happens, not even the launcher fallback,
                    // because the whole open path sits inside this check.
                    if (extras != null) {
                        sendClickLog(extras)
                        val executeIntent: Intent? = intent.getParcelableExtra("executeIntent")
                        if (executeIntent != null) {
                            startActivity(executeIntent)
                        } else {
                            //executeIntent 가 없으면 앱을 실행 시킵니다
                            val launcherIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
                            if (launcherIntent != null) {
                                startActivity(launcherIntent)
                            }
                        }
                    }
                }
                INTENT_TYPE_DISMISS -> {
                    Log.d(TAG, "INTENT_TYPE_DISMISS")
                    val extras: Bundle? = intent.extras
                    if (extras != null) {
                        sendDismissLog(extras)
                    }
                }
                else -> {
                    Log.d(TAG, "INTENT_TYPE_UNKNOWN")
                }
            }
        }
    }

    private fun sendClickLog(extras: Bundle) {
        val gameCode: String? = extras.getString("gameCode", null)
        // No log is sent without a gameCode. pushId defaults to "0". abTest stays null when its
        // key is absent, because getInt alone would return 0 and hide the difference.
        if (gameCode != null) {
            val pushId = extras.getString("pushId", "0")
            val abTest: Int? = if (extras.containsKey("abTest")) extras.getInt("abTest") else null
            PushNotificationLog.clickNotification(gameCode, pushId, abTest)
        }
    }

    private fun sendDismissLog(extras: Bundle) {
        val gameCode: String? = extras.getString("gameCode", null)
        if (gameCode != null) {
            val pushId = extras.getString("pushId", "0")
            val abTest: Int? = if (extras.containsKey("abTest")) extras.getInt("abTest") else null
            PushNotificationLog.dismissNotification(gameCode, pushId, abTest)
        }
    }

    companion object {
        const val TAG: String = "IntentService"

        /**
         * Extra key whose integer value selects the branch in onHandleIntent; senders put one of
         * the two constants below under it.
         */
        const val INTENT_TYPE: String = "type"
        /**
         * Notification Open
         */
        const val INTENT_TYPE_OPEN: Int = 1
        /**
         * Notification Dismiss
         */
        const val INTENT_TYPE_DISMISS: Int = 2
    }
}
