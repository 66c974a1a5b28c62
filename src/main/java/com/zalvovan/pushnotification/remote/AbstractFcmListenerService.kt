/*
 * Handles incoming Firebase Cloud Messaging pushes and decides whether to drop them, log them as
 * silent, pass them to a subclass as in-game pushes, or build and post a system notification.
 * onMessageReceived first resolves the game code and stores the push id, A/B value and in-game
 * flag in fields. The notification builders then read those fields into the click and dismiss
 * PendingIntents, so they must run only after onMessageReceived has set them. Foreground pushes
 * are shown only when the matching stored preference allows it, while background pushes are always
 * handed on.
 */
package com.zalvovan.pushnotification.remote

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

abstract class AbstractFcmListenerService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "RichNotification"
    }

    /**
     * Set per message in onMessageReceived; when true, the click intent carries no execute URL.
     */
    private var mIsInGamePush: Boolean = false
    private lateinit var mPushId: String
    private lateinit var mABTest: String
    private lateinit var mGameCode: String

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        Log.d(TAG, "Data: $data")

        mGameCode = getGameCode()

        if (mGameCode.isNotEmpty()) {
            // A missing pushId becomes "0" for logging, but isInGamePush still reads the raw map,
            // so such a push counts as in-game.
            mPushId = data["pushId"] ?: "0"
            mABTest = data["abTest"] ?: ""

            // Silent pushes are logged and end here, before the receive log and before any
            // notification.
            if (isSilentPush(data)) {
                PushNotificationLog.receiveSilentPush(mGameCode, mPushId, mABTest.toIntOrNull())
                return
            }

            // The channel id from content-data decides which channel's enabled state is checked;
            // it is empty when there is none.
            sendReceivePushLog(getCustomChannelId(data))

            mIsInGamePush = isInGamePush(data)

            when {
                // In the foreground a push is shown only if the stored preference for its kind
                // allows it; otherwise it is only logged.
                NotificationUtils.isAppForeground(applicationContext) -> {
                    PushNotificationLog.foreground(mGameCode, mPushId, mABTest.toIntOrNull())

                    val isEnabled = PushNotificationDataManager(applicationContext).let {
                        if (mIsInGamePush) {
                            it.enabledForegroundGameNotification()
                        } else {
                            it.enabledForegroundNoticeNotification()
                        }
                    }

                    when {
                        isEnabled -> {
                            if (mIsInGamePush) {
                                inGameNotification(message)
                            } else {
                                showNotification(applicationContext, data)
                            }
                        }
                        mIsInGamePush -> {
                            Log.d(TAG, "enabledForegroundGameNotification(false)")
                        }
                        else -> {
                            Log.d(TAG, "enabledForegroundNoticeNotification(false)")
                        }
                    }
                }
                // In the background there is no preference check: in-game pushes go to the
                // subclass and all others become system notifications.
                mIsInGamePush -> {
                    inGameNotification(message)
                }
                else -> {
                    showNotification(applicationContext, data)
                }
            }
        }
    }

    /**
     * Returns null when the package has no launch intent. The click-log JSON holds gameCode and
     * pushId, plus abTest only when it parses as an integer, so "" or "B" leaves it out. The
     * action is the same string NotificationClickReceiver filters on.
     */
    open fun getNotificationClickIntent(context: Context, executeUrl: String, requestCode: Int): PendingIntent? {
        var pendingIntent: PendingIntent? = null

        packageManager.getLaunchIntentForPackage(packageName)?.apply {
            JSONObject().apply {
                put("gameCode", mGameCode)
                put("pushId", mPushId)

                mABTest.toIntOrNull()?.let {
                    put("abTest", it)
                }

            }.let {
                putExtra("pushClickLog", it.toString())
            }

            if (!mIsInGamePush && executeUrl.isNotEmpty()) {
                putExtra("pushExecuteUrl", executeUrl)
            }

            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = "${context.packageName}.push.action.CLICK"

            pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                this,
                NotificationUtils.getUpdateCurrentFlag()
            )
        }

        return pendingIntent
    }

    /**
     * Carries the same gameCode, pushId and integer-only abTest values as extras for
     * NotificationDismissReceiver.
     */
    open fun getNotificationDismissIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, NotificationDismissReceiver::class.java).apply {
            putExtra("gameCode", mGameCode)
            putExtra("pushId", mPushId)

            mABTest.toIntOrNull()?.let {
                putExtra("abTest", it)
            }

            action = "zalvovan.push.action.DISMISS"
        }

        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            NotificationUtils.getUpdateCurrentFlag()
        )
    }

    /**
     * Fills a payload from the message map. The title falls back to the app label when absent, and
     * the message falls back to "". Malformed content-data JSON is only printed, so fields set
     * from it stay at their defaults while title, message and icon URL are kept.
     */
    protected fun showNotification(context: Context, remoteData: Map<String, String>) {
        var executeUrlText = ""
        val payload = with(PushNotificationPayload()) {
            notificationID = NotificationUtils.getNotificationId(context)
            title = remoteData["title"]?.let(::decodeString)
                    ?: context.applicationInfo.loadLabel(context.packageManager).toString()
            message = remoteData["alert"]?.let(::decodeString).orEmpty()
            largeIconUrl = remoteData["large-icon"].orEmpty()

            remoteData["content-data"]?.let {
                try {
                    JSONObject(it).let { json ->
                        bigTitle = json.optString("big-title", "")
                        bigMessage = json.optString("big-alert", "")
                        fileUrl = json.optString("url", "")
                        type = json.optInt("type", 0)
                        characterTitle = json.optString("characterTitle", "")
                        characterMessage = json.optString("characterMSG", "")
                        characterBigTitle = json.optString("characterBigTitle", "")
                        characterBigMessage = json.optString("characterBigMSG", "")
                        customChannelID = json.optString("channelId", "")

                        // The execute URL is also copied to a local so the click intent can carry
                        // it.
                        json.optJSONObject("execute-data")?.let { executeDataJson ->
                            executeUrl = executeDataJson.optString("url", "").also { url ->
                                executeUrlText = url
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            this
        }

        // Keeps the request code within Int range, e.g. 12345678901 % 100000000 = 45678901. The
        // dismiss intent uses one less, so the two PendingIntents do not share a request code.
        val requestCode = (System.currentTimeMillis() % 100000000L).toInt()
        val pendingIntent = getNotificationClickIntent(context, executeUrlText, requestCode)
        val dismissIntent = getNotificationDismissIntent(context, requestCode - 1)

        // The notification is posted from this callback, so it goes out only when ImageLoader
        // invokes it.
        ImageLoader().setImageBitmapFromPayload(payload) {
            NotificationUtils.showNotification(context, payload, pendingIntent, dismissIntent)
        }
    }

    /**
     * Always logs receipt, and also logs a disable event when notifications are off for the given
     * channel.
     */
    private fun sendReceivePushLog(receivedChannelId: String = "") {
        PushNotificationLog.receivePush(mGameCode, mPushId, mABTest.toIntOrNull())

        if (!NotificationUtils.isNotificationEnabled(applicationContext, receivedChannelId)) {
            PushNotificationLog.disable(mGameCode, mPushId, mABTest.toIntOrNull())
        }
    }

    /**
     * URL-decodes as UTF-8, so "Hello%20World+2" becomes "Hello World 2"; on any decoding
     * exception the input is returned unchanged.
     */
    private fun decodeString(message: String): String {
        var result = message

        try {
            result = URLDecoder.decode(message, "UTF-8")
        } catch (ignored: Exception) {
        }

        return result
    }

    /**
     * A null or empty pushId marks an in-game push.
     */
    private fun isInGamePush(data: Map<String, String>) = TextUtils.isEmpty(data["pushId"])

    /**
     * True only when content-data parses as JSON and has a "silent" key holding an object;
     * malformed JSON yields false.
     */
    private fun isSilentPush(data: Map<String, String>): Boolean {
        var result = false
        data["content-data"]?.let {
            try {
                JSONObject(it).optJSONObject("silent")?.let { jsonObject ->
                    result = true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return result
    }

    @SuppressLint("DiscouragedApi")
    private fun getGameCodeFormXml(): String? {
        val configName = "nmconfiguration"
        val id = resources.getIdentifier(configName, "xml", packageName)
        if (id == 0) {
            Log.w(TAG, "$configName.xml file is not found.")
            return null
        }

        try {
            val parser = resources.getXml(id)
            var gameCode = ""
            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    // Holds the tag name, not a game code, until the gameCode tag's text is
                    // reached.
                    XmlPullParser.START_TAG -> gameCode = parser.name
                    XmlPullParser.TEXT -> {
                        if (gameCode.equals("gameCode", ignoreCase = true)) {
                            return parser.text
                        }
                    }
                    else -> {}
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.w(TAG, "$configName.xml file parsing fail. Send log with no gameCode.")
            e.printStackTrace()
        }

        return null
    }

    private fun getGameCode(): String {
        val config = ConfigurationImpl.getInstance()

        // The configuration value wins, then the XML resource; an empty result makes
        // onMessageReceived ignore the push.
        return config.gameCode ?: getGameCodeFormXml() ?: ""
    }

    private fun getCustomChannelId(remoteData: Map<String, String>): String {
        var channelId = ""

        remoteData["content-data"]?.let {
            try {
                channelId = JSONObject(it).optString("channelId", "")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return channelId
    }

    override fun onNewToken(token: String) {
        Log.v(TAG, "onNewToken $token")
        // Persists the new token through PushNotificationDataManager.
        PushNotificationDataManager(applicationContext).saveRegistrationId(token)
    }

    /**
     * Receives every in-game push that gets past the foreground preference check.
     */
    abstract fun inGameNotification(message: RemoteMessage)
}
