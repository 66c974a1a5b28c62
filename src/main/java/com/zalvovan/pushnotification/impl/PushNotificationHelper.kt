/*
 * Builds what the push module shows: one default channel, a rolling notification id, an expanded
 * style chosen per payload, the child notification, and its group summary. makeNotificationStyle
 * returns a style that matches makeNotification's style argument. makeGroupNotification builds a
 * summary under the same payload groupKey, so the children collapse beneath it. Both builders post
 * to the "default" channel and pick the small icon the same way. Every payload text passes through
 * fromHtml before display.
 */
package com.zalvovan.pushnotification.impl

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationCompat
import com.zalvovan.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.util.Utils

internal object PushNotificationHelper {
    private const val TAG: String = "PushNotificationHelper"

    /**
     * Notification channel
     */
    private const val NOTIFICATION_DEFAULT_CHANNEL_ID: String = "default"
    private const val NOTIFICATION_DEFAULT_CHANNEL_NAME: String = "Default channel"
    private const val NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION: String = "this is default channel."

    /**
     * Notification ID 제한 수
     */
    private const val NOTIFICATION_ID_LIMIT: Int = 200000000

    /**
     * Returns the stored id and stores that id plus one. Once the stored id reaches
     * NOTIFICATION_ID_LIMIT it wraps: a stored 200000000 returns 1 and stores 2, and the next call
     * returns 2.
     */
    fun nextNotificationId(context: Context): Int {
        val dataMgr = PushNotificationDataManager(context)
        var id = dataMgr.getNotificationID()
        if (id >= NOTIFICATION_ID_LIMIT) {
            id = 1
            dataMgr.setNextNotificationID(id + 1)    //다음 ID
        } else {
            dataMgr.setNextNotificationID(id + 1)    //다음 ID
        }
        return id
    }

    /**
     * Returns true when the default channel's importance is anything other than NONE. It returns
     * null when the check is not made, which happens on SDK versions up to and including O or when
     * no NotificationManager is available.
     */
    fun areDefaultChannelEnabled(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager? = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                val channel: NotificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID)
                return channel.importance != NotificationManager.IMPORTANCE_NONE
            }
        }
        return null
    }

    fun createDefaultChannel(context: Context) {
        // Notification channels exist only from API 26. Below that this call does nothing, and
        // alerting comes from the builder's priority and defaults instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //If on Oreo then notification required a notification channel.
            val notificationManager: NotificationManager? = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel: NotificationChannel = NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
                    NOTIFICATION_DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            channel.description = NOTIFICATION_DEFAULT_CHANNEL_DESCRIPTION
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE    //잠금화면에서 내용을 보여주지 않는다.
            channel.lightColor = Color.GREEN
            channel.enableLights(true)
            channel.enableVibration(true)

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Picks the expanded layout from payload.type. Types 1 and 2 both give a big-picture style
     * carrying title and message. Type 10 gives a big-text style built from bigTitle and
     * bigMessage. Any other value gives a big-text style built from title and message.
     */
    fun makeNotificationStyle(payload: PushNotificationPayload): NotificationCompat.Style {
        val NOTIFICATION_TYPE_IMAGE: Int = 1
        val NOTIFICATION_TYPE_IMAGES: Int = 2
        val NOTIFICATION_TYPE_MULTILINE: Int = 10

        when (payload.type) {
            NOTIFICATION_TYPE_IMAGE -> {
                //썸네일 푸시 : 열린 상태에서 이미지를 보여준다.
                val style: NotificationCompat.BigPictureStyle = NotificationCompat.BigPictureStyle()
                // Without a bitmap the picture style is still returned, just with no picture in
                // it.
                if (payload.imageBitmap != null) {
                    Log.d(TAG, "imageBitmap")
                    style.bigPicture(payload.imageBitmap)
                }

                //BigLargeIcon 안보여줌.
                style.bigLargeIcon(null)
                style.setBigContentTitle(fromHtml(payload.title))
                style.setSummaryText(fromHtml(payload.message))
                return style
            }
            NOTIFICATION_TYPE_IMAGES -> {
                //썸네일 푸시 : 열린 상태에서 이미지를 보여준다.
                val style: NotificationCompat.BigPictureStyle = NotificationCompat.BigPictureStyle()
                if (payload.imageBitmap != null) {
                    style.bigPicture(payload.imageBitmap)
                }

                //BigLargeIcon 안보여줌.
                style.bigLargeIcon(null)
                style.setBigContentTitle(fromHtml(payload.title))
                style.setSummaryText(fromHtml(payload.message))
                return style
            }
            NOTIFICATION_TYPE_MULTILINE -> {
                //멀티라인 : 여러 라인이 긴 텍스트 보이기
                val style: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
                style.bigText(fromHtml(payload.bigMessage))
                style.setBigContentTitle(fromHtml(payload.bigTitle))
                return style
            }
            else -> {
                val style: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
                style.bigText(fromHtml(payload.message))
                style.setBigContentTitle(fromHtml(payload.title))
                return style
            }
        }
    }

    /**
     * Builds the child notification on the default channel. The max priority and the sound,
     * vibrate and light defaults govern alerting on versions below API 26, where no channel
     * exists.
     */
    fun makeNotification(context: Context, style: NotificationCompat.Style?, payload: PushNotificationPayload): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(fromHtml(payload.title))
                .setContentText(fromHtml(payload.message))
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true) //사용자가 탭하면 자동 삭제

        // Grouping is applied only from API 24. GROUP_ALERT_CHILDREN makes the children, not the
        // summary, play the alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(payload.groupKey)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        }

        if (payload.largeIconBitmap != null) {
            builder.setLargeIcon(payload.largeIconBitmap)
        }

        // A null style leaves the notification with only its collapsed title and text.
        if (style != null) {
            val s: NotificationCompat.Style = style
            builder.setStyle(s)
        }

        return builder
    }

    /**
     * Builds the group summary. Its title and text are both the application name rather than
     * payload text, and it shares the payload's groupKey so it gathers the children posted with
     * that key.
     */
    fun makeGroupNotification(context: Context, payload: PushNotificationPayload): NotificationCompat.Builder {
        val notificationTitle: String = Utils.getApplicationName(context)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setContentText(notificationTitle)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.groupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true) //사용자가 탭하면 자동 삭제
        return builder
    }


    /**
     * Prefers a drawable named "push_icon". An id of 0 is treated as missing, and the
     * application's own icon is used instead.
     */
    private fun getSmallIconResourceId(context: Context): Int {
        var smallIcon: Int = Utils.getDrawableId(context, "push_icon")
        if (smallIcon == 0) {
            smallIcon = context.applicationInfo.icon
        }
        return smallIcon
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun fromHtml(source: String?): Spanned {
        // From API 24 the flags overload is used. FROM_HTML_MODE_LEGACY keeps the same parsing
        // behaviour as the single-argument call used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            return Html.fromHtml(source)
        }
    }

}
