/*
 * Holds the content of one push notification: its texts, URLs, display type and optional extras,
 * plus bitmaps, IDs, group, channel and send-type values that only code in the same module can
 * assign. fromJSONObject builds an instance from JSON that uses capitalized field names, not the
 * strings held in the KEY_ constants. Properties declared in the class body are not constructor
 * parameters, so data-class equals, hashCode, copy and toString ignore them.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

data class PushNotificationPayload(
    var message: String = "",
    var title: String = "",
    var type: Int = TYPE_DEFAULT,
    var executeUrl: String = "",
    var fileUrl: String = "",
    var largeIconUrl: String = "",
    var bigTitle: String = "",
    var bigMessage: String = "",
    var extras: Map<String, Any>? = null,
) {
    /**
     * Stays null until code in the same module assigns a bitmap; callers outside the module can
     * only read it.
     */
    var imageBitmap: Bitmap? = null
        internal set

    var largeIconBitmap: Bitmap? = null
        internal set

    var notificationID: Int = 0
        internal set

    /**
     * Starts at the default group; the companion also defines LOCAL_GROUP_ID and LOCAL_GROUP_KEY
     * as an alternative pair.
     */
    var groupID: Int = DEFAULT_GROUP_ID
        internal set

    var groupKey: String = DEFAULT_GROUP_KEY
        internal set

    var characterTitle: String = ""
        internal set

    var characterMessage: String = ""
        internal set

    var characterBigTitle: String = ""
        internal set

    var characterBigMessage: String = ""
        internal set

    var customChannelID: String = ""
        internal set

    /**
     * Every instance starts as a remote push until code in the same module changes it.
     */
    var pushSendType: SendType = SendType.TYPE_REMOTE_PUSH
        internal set

    enum class SendType {
        TYPE_LOCAL_PUSH,
        TYPE_REMOTE_PUSH
    }

    companion object {
        const val DEFAULT_GROUP_KEY = "Default"
        const val LOCAL_GROUP_KEY = "Local"

        const val DEFAULT_GROUP_ID = 200000000
        const val LOCAL_GROUP_ID = 300000000

        const val KEY_NOTIFICATION_ID = "notificationID"
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "alert"
        const val KEY_LARGE_ICON_URL = "large-icon"
        const val KEY_FILE_URL = "fileUrl"
        const val KEY_BIG_TITLE = "big-title"
        const val KEY_BIG_MESSAGE = "big-alert"
        const val KEY_TYPE = "type"
        const val KEY_CONTENT_DATA_URL = "url"
        /**
         * Has the same string, url, as KEY_CONTENT_DATA_URL.
         */
        const val KEY_EXECUTE_DATA_URL = "url"
        const val KEY_GROUP_ID = "groupID"
        const val KEY_GROUP_KEY = "groupKey"
        const val KEY_CHARACTER_TITLE = "characterTitle"
        const val KEY_CHARACTER_MSG = "characterMSG"
        const val KEY_CHARACTER_BIG_TITLE = "characterBigTitle"
        const val KEY_CHARACTER_BIG_MSG = "characterBigMSG"
        const val KEY_CUSTOM_CHANNEL_ID = "channelId"

        const val KEY_EXTRAS_PREFIX = "extras_"
        const val KEY_EXTRAS_KEYS = "extraKeys"

        /**
         * @hide
         */
        const val TYPE_DEFAULT = 0

        /**
         * @hide
         */
        const val TYPE_IMAGE = 1

        /**
         * @hide
         */
        const val TYPE_ANIMATION = 2

        /**
         * @hide
         */
        const val TYPE_MOVIE = 3

        const val TYPE_EXPANDED = 10

        /**
         * Missing string fields become empty strings and a missing Type becomes TYPE_DEFAULT.
         * BigContent fills bigMessage. Extras stays null unless Extras is a JSON object.
         */
        @Throws(JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): PushNotificationPayload {
            val payload = PushNotificationPayload()
            payload.title = jsonObject.optString("Title")
            payload.message = jsonObject.optString("Message")
            payload.type = jsonObject.optInt("Type", TYPE_DEFAULT)
            payload.executeUrl = jsonObject.optString("ExecuteUrl")
            payload.fileUrl = jsonObject.optString("FileUrl")
            payload.largeIconUrl = jsonObject.optString("LargeIconUrl")
            payload.bigTitle = jsonObject.optString("BigTitle")
            payload.bigMessage = jsonObject.optString("BigContent")
            payload.customChannelID = jsonObject.optString("CustomChannelID");
            jsonObject.optJSONObject("Extras")?.also {
                payload.extras = Utils.toMap(it)
            }
            return payload
        }
    }

    /**
     * Gives callers outside the module a way to set the channel, because the property's own setter
     * is internal. Its name differs in case from the generated setCustomChannelID, so the two
     * don't clash.
     */
    fun setCustomChannelId(channelId: String) {
        this@PushNotificationPayload.customChannelID = channelId
    }
}
