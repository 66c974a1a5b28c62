/*
 * Builds and posts one push notification, then a summary notification for the payload's group.
 * showNotification first loads the stored character name and the channel settings into instance
 * fields. It then builds the main notification from payload text, with the placeholder replaced by
 * that name, and picks a big-picture or big-text style. The notification is posted under the
 * payload's notification id before the summary is posted under its group id. makeGroupNotification
 * and getCharacterText read those fields, so they depend on showNotification having set them;
 * NotificationUtils creates a fresh controller for each call.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager

private enum class TextType {
    TITLE,
    MESSAGE,
    BIG_TITLE,
    BIG_MESSAGE
}

internal class NotificationController {

    private val TAG: String = "NotificationController"
    /**
     * Set on each call in showNotification; the summary builder reads its group icon color from
     * here.
     */
    private var notificationSettings: NotificationCustomSettings.NotificationSettings? = null
    /**
     * When this is empty, getCharacterText makes no placeholder substitution.
     */
    private var characterName: String = ""

    fun showNotification(context: Context, payload: PushNotificationPayload, clickIntent: PendingIntent? = null, dismissIntent: PendingIntent? = null) {
        // A payload with an empty message posts nothing, neither the notification nor the group
        // summary.
        if (payload.message.isEmpty()) {
            return
        }

        val pushDataManager = PushNotificationDataManager(context)
        characterName = pushDataManager.loadPushCharacterName()

        val channelId = NotificationChannelManager.createChannel(context, payload)
        // Settings are looked up by the channel id that was actually chosen, so a fallback to
        // "default" looks up that id, or uses the default settings object.
        this.notificationSettings = NotificationCustomSettings.getNotificationSettingsFromChannelId(payload.pushSendType, channelId)
            ?: NotificationCustomSettings.defaultNotificationSettings

        var notificationBuilder: NotificationCompat.Builder

            notificationBuilder = NotificationCompat.Builder(context, channelId).apply {
                setContentTitle(getCharacterText(payload, TextType.TITLE).fromHtml())
                setContentText(getCharacterText(payload, TextType.MESSAGE).fromHtml())
                setSmallIcon(getSmallIconResourceId(context))
                // Priority takes effect below Android O, where there are no channels; PRIORITY_MAX
                // is used when there is no settings object.
                setPriority(notificationSettings?.getPriority() ?: NotificationCompat.PRIORITY_MAX)
                notificationSettings?.let { notificationSettings ->
                    Log.d(TAG, "use customNotificationSettings : $notificationSettings")
                    notificationSettings.getNotificationIconColor()?.let { color -> setColor(color) }
                }

                setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
                setAutoCancel(true)

                setGroup(payload.groupKey)
                // With GROUP_ALERT_CHILDREN the child notifications make sound and vibration,
                // while the summary posted afterwards stays silent.
                setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)

                payload.largeIconBitmap?.let { largeIcon ->
                    setLargeIcon(largeIcon)
                }

                // Falls back in steps: the character big title first, then the TITLE result, which
                // is the character title or payload.title.
                val bigTitle = getCharacterText(payload, TextType.BIG_TITLE).let { characterBigTitle ->
                    if (characterBigTitle.isEmpty()) getCharacterText(payload, TextType.TITLE) else characterBigTitle
                }

                val bigMessage = getCharacterText(payload, TextType.BIG_MESSAGE).let { characterBigMessage ->
                    if (characterBigMessage.isEmpty()) getCharacterText(payload, TextType.MESSAGE) else characterBigMessage
                }

                // When an image is present, the expanded view shows it with the large icon hidden
                // and the big message as summary text; otherwise BigTextStyle shows the full big
                // message.
                val bigPictureStyle = payload.imageBitmap?.let { imageBitmap ->
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(bigTitle.fromHtml())
                        .setSummaryText(bigMessage.fromHtml())
                }

                val bigTextStyle = bigPictureStyle
                    ?: NotificationCompat.BigTextStyle()
                        .setBigContentTitle(bigTitle.fromHtml())
                        .bigText(bigMessage.fromHtml())

                setStyle(bigTextStyle)

                clickIntent?.let { clickIntent ->
                    setContentIntent(clickIntent)
                }

                dismissIntent?.let { deleteIntent ->
                    setDeleteIntent(deleteIntent)
                }
            }

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        notificationManagerCompat.notify(payload.notificationID, notificationBuilder.build())

        val groupNotification = makeGroupNotification(context, payload, channelId)
        // The summary uses the same channel and group key and is posted after the child under
        // payload.groupID; posting again with the same id replaces the earlier summary.
        notificationManagerCompat.notify(payload.groupID, groupNotification)
    }

    private fun makeGroupNotification(context: Context, payload: PushNotificationPayload, channelId: String): Notification {
        val applicationName = NotificationUtils.getApplicationName(context)

        val notification = NotificationCompat.Builder(context, channelId).apply {
            setContentTitle(applicationName)
            setContentText(applicationName)
            setSmallIcon(getSmallIconResourceId(context))
            setPriority(NotificationCompat.PRIORITY_MAX)

            // setup group notification
            setGroup(payload.groupKey)
            setGroupSummary(true)
            setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            setAutoCancel(true)
            notificationSettings?.getGroupNotificationIconColor()?.let { groupNotificationIconColor ->
                setColor(groupNotificationIconColor)
            }
        }.build()

        return notification
    }

    private fun getSmallIconResourceId(context: Context): Int {
        val resId = context.resources.getIdentifier("push_icon", "drawable", context.packageName)
        // getIdentifier returns 0 when the app package has no drawable named push_icon, and in
        // that case the app's own icon is used.
        return if (resId == 0) context.applicationInfo.icon else resId
    }
    private fun String.fromHtml(): Spanned {
        return Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * All three must hold: a name to insert, text to insert it into, and the key present in that
     * text.
     */
    private fun canUseCharacterText(key: String, text: String): Boolean =
        characterName.isNotEmpty() && text.isNotEmpty() && text.contains(key)

    /**
     * Example: with characterName "Aria" and characterTitle "Hi NMG_KEY_CHARACTER", TITLE gives
     * "Hi Aria"; with an empty name, or a title without the key, it gives payload.title. replace
     * swaps every occurrence of the key.
     */
    private fun getCharacterText(payload: PushNotificationPayload, type: TextType): String {
        return when (type) {
            TextType.TITLE ->
                if (canUseCharacterText("NMG_KEY_CHARACTER", payload.characterTitle)) {
                    payload.characterTitle.replace("NMG_KEY_CHARACTER", characterName)
                } else {
                    payload.title
                }
            TextType.MESSAGE ->
                if (canUseCharacterText("NMG_KEY_CHARACTER", payload.characterMessage)) {
                    payload.characterMessage.replace("NMG_KEY_CHARACTER", characterName)
                } else {
                    payload.message
                }
            TextType.BIG_TITLE ->
                if (canUseCharacterText("NMG_KEY_CHARACTER", payload.characterBigTitle)) {
                    payload.characterBigTitle.replace("NMG_KEY_CHARACTER", characterName)
                } else {
                    payload.bigTitle
                }
            TextType.BIG_MESSAGE ->
                if (canUseCharacterText("NMG_KEY_CHARACTER", payload.characterBigMessage)) {
                    payload.characterBigMessage.replace("NMG_KEY_CHARACTER", characterName)
                } else {
                    payload.bigMessage
                }
        }
    }

}
