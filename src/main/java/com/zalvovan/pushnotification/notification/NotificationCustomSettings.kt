/*
 * Keeps notification channel settings from two sources in two in-memory lists shared by the whole
 * singleton: a bundled custom_notification_settings XML resource for local pushes and a server
 * channel list for remote pushes. loadCustomSettings drives the flow: it fetches or restores the
 * remote settings, then parses the XML, records channel ids that have disappeared since the last
 * run, logs both lists and calls the listener. Remote settings are fetched from the gateway only
 * when the cached copy is older than the refresh interval; otherwise, or when the request fails,
 * the cached JSON array is parsed instead. Once a source has loaded, its flag stops it from being
 * read again, so lookups only see data after loading has run.
 */
package com.zalvovan.pushnotification.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Silences the lint warning for Resources.getIdentifier, which getLocalSettings uses to find the
 * XML resource by name.
 */
@SuppressLint("DiscouragedApi")
internal object NotificationCustomSettings {
    private const val TAG = "CustomSettings"
    /**
     * These four strings are matched case-insensitively against the importance field; the
     * "default" value is also reused as the language key for a missing locale.
     */
    private const val IMPORTANCE_HIGH = "high"
    private const val IMPORTANCE_DEFAULT = "default"
    private const val IMPORTANCE_LOW = "low"
    private const val IMPORTANCE_MIN = "min"

    private const val XML_FILE_NAME = "custom_notification_settings"
    /**
     * Used when the platform value pushChannelRefreshHour is absent, not a number or not positive;
     * 24 hours becomes 86,400,000 ms.
     */
    private const val DEFAULT_REMOTE_CUSTOM_SETTINGS_REFRESH_INTERVAL_HOUR = 24L

    /**
     * Filled only from a defaultNotification tag in the XML, and only its two icon colors are ever
     * set; it stays null when the tag is missing or has no attributes.
     */
    var defaultNotificationSettings: NotificationSettings? = null
        private set

    /**
     * Set once the XML has been parsed, or once the resource is found to be absent, so a missing
     * file is not searched for again; a parse error leaves it false.
     */
    private var isLocalSettingsLoaded = false
    /**
     * Assigned from the getRemoteSettings callback result; while true, getRemoteSettings returns
     * at once without touching the network or cache.
     */
    private var isRemoteSettingsLoaded = false

    /**
     * Entries are only appended, and only with a non-empty channelId; nothing here clears the
     * lists, so the load flags are what keep them from filling up twice.
     */
    private val localNotificationSettingsList = ArrayList<NotificationSettings>()
    private val remoteNotificationSettingsList = ArrayList<NotificationSettings>()

    /**
     * Picks the local list for local pushes and the remote list for every other send type, then
     * returns the first entry whose channelId matches exactly, or null.
     */
    fun getNotificationSettingsFromChannelId(
        sendType: PushNotificationPayload.SendType,
        channelId: String
    ): NotificationSettings? {
        val selectedList = if (sendType == PushNotificationPayload.SendType.TYPE_LOCAL_PUSH) {
            localNotificationSettingsList
        } else {
            remoteNotificationSettingsList
        }

        var res: NotificationSettings? = null

        for (item in selectedList) {
            if (item.channelId == channelId) {
                res = item
                break
            }
        }

        return res
    }

    /**
     * Returns a fresh list with local entries first, then remote ones; an id present in both lists
     * appears twice, and callers may change the copy without touching the stored lists.
     */
    fun getAllNotificationSettings(): ArrayList<NotificationSettings> {
        val result = ArrayList<NotificationSettings>()
        result.addAll(localNotificationSettingsList)
        result.addAll(remoteNotificationSettingsList)
        return result
    }

    /**
     * 로컬/원격 설정이 모두 로드되었고, 두 목록이 비어있지 않으며 모든 채널에 아이디가 있으면 커스텀 채널만 사용한다.
     */
    fun useOnlyCustomChannels(): Boolean {
        // Before both loads have finished, the custom channels can't be trusted to be complete, so
        // the code falls back to false.
        if (!isRemoteSettingsLoaded || !isLocalSettingsLoaded) return false

        if (localNotificationSettingsList.isEmpty() ||
            localNotificationSettingsList.any { it.channelId.isEmpty() }
        ) return false

        if (remoteNotificationSettingsList.isEmpty() ||
            remoteNotificationSettingsList.any { it.channelId.isEmpty() }
        ) return false

        return true
    }

    /**
     * Remote loading runs first and local loading runs inside its callback, so the local XML is
     * parsed only after the remote result is known, and the listener fires last, once both lists
     * are in place.
     */
    fun loadCustomSettings(context: Context, listener: () -> Unit) {
        getRemoteSettings(context) {
            this.isRemoteSettingsLoaded = it

            getLocalSettings(context)

            // Built after both loads so the stored id set covers local and remote channels
            // together.
            val allNotificationSettingList =
                getAllNotificationSettings()

            // removedChannelIdList 가 비어 있을때만 다시 계산.
            if (isRemoteSettingsLoaded && isLocalSettingsLoaded &&
                allNotificationSettingList.isNotEmpty() &&
                removedChannelIdList.isEmpty()
            ) {
                // gdi 채널 삭제 여부 체크 및 현재 채널 저장
                val currentChannelIdList = HashSet<String>()
                allNotificationSettingList.forEach {
                    currentChannelIdList.add(it.channelId)
                }
                // Only runs when the removed-id list is still empty, so in one process the
                // comparison against the saved ids happens at most once a non-empty result has
                // been found.
                checkRemovedChannel(context, currentChannelIdList)
            }

            Log.d(TAG, "isRemoteSettingsLoaded : $isRemoteSettingsLoaded / size : ${remoteNotificationSettingsList.size}")
            for (i in remoteNotificationSettingsList.indices) {
                Log.d(TAG, "[${i + 1}] " + remoteNotificationSettingsList[i].toJsonObject())
            }
            Log.d(TAG, "isLocalSettingsLoaded : $isLocalSettingsLoaded / size : ${localNotificationSettingsList.size}")
            for (i in localNotificationSettingsList.indices) {
                Log.d(TAG, "[${i + 1}] " + localNotificationSettingsList[i].toJsonObject())
            }

            // Called on every path, including failed loads, so callers must check
            // useOnlyCustomChannels or the lists themselves instead of assuming success.
            listener.invoke()
        }
    }

    /**
     * One channel's settings. The name and description maps are keyed either by a language code
     * such as "ko" or by "default", the key used when the XML gives a plain channelName or
     * channelDescription.
     */
    data class NotificationSettings(
        var channelId: String = "",
        var channelNameMap: HashMap<String, String> = hashMapOf(),
        var channelDescriptionMap: HashMap<String, String> = hashMapOf(),
        var defaultLanguage: String = "en",
        var showBadge: Boolean = true,
        var importance: String = IMPORTANCE_HIGH,
        var notificationIconColor: String = "",
        var groupNotificationIconColor: String = ""
    ) {
        /**
         * Maps the stored string, ignoring case, to a NotificationManager importance; an empty or
         * unknown value such as "urgent" gives IMPORTANCE_HIGH.
         */
        fun getImportance(): Int {
            return when {
                importance.equals(IMPORTANCE_HIGH, true) -> NotificationManager.IMPORTANCE_HIGH
                importance.equals(IMPORTANCE_DEFAULT, true) -> NotificationManager.IMPORTANCE_DEFAULT
                importance.equals(IMPORTANCE_LOW, true) -> NotificationManager.IMPORTANCE_LOW
                importance.equals(IMPORTANCE_MIN, true) -> NotificationManager.IMPORTANCE_MIN
                else -> NotificationManager.IMPORTANCE_HIGH
            }
        }

        /**
         * Same mapping for the pre-channel priority API; "high" and any unknown value give
         * PRIORITY_MAX rather than PRIORITY_HIGH.
         */
        fun getPriority(): Int {
            return when {
                importance.equals(IMPORTANCE_HIGH, true) -> NotificationCompat.PRIORITY_MAX
                importance.equals(IMPORTANCE_DEFAULT, true) -> NotificationCompat.PRIORITY_DEFAULT
                importance.equals(IMPORTANCE_LOW, true) -> NotificationCompat.PRIORITY_LOW
                importance.equals(IMPORTANCE_MIN, true) -> NotificationCompat.PRIORITY_MIN
                else -> NotificationCompat.PRIORITY_MAX
            }
        }

        /**
         * With localization on, the lookup order is device language, then defaultLanguage, then
         * "en", then the first non-"default" entry; e.g. map {ko, en}, device "ja",
         * defaultLanguage "ko" gives the "ko" name. Otherwise only the "default" entry is used,
         * and "Channel" is the final fallback.
         */
        fun getChannelNameByDeviceLanguage(): String {
            return if (useLocalizationInLocalChannelName) {
                val deviceLanguage =
                    channelNameMap[Locale.getDefault().language]
                        ?: channelNameMap[defaultLanguage]
                        ?: channelNameMap["en"]
                        ?: channelNameMap.firstNotNullOfOrNull { entry ->
                            val key = entry.key
                            // The "default" entry is skipped here because this branch serves maps
                            // that hold real language keys.
                            if (key != "default") {
                                entry.value
                            } else {
                                null
                            }
                        }
                deviceLanguage ?: "Channel"
            } else {
                channelNameMap["default"] ?: "Channel"
            }
        }

        /**
         * Same lookup as the channel name, but the final fallback is an empty string instead of
         * "Channel".
         */
        fun getChannelDescriptionByDeviceLanguage(): String {
            return if (useLocalizationInLocalChannelDescription) {
                val deviceLanguage =
                    channelDescriptionMap[Locale.getDefault().language]
                        ?: channelDescriptionMap[defaultLanguage]
                        ?: channelDescriptionMap["en"]
                        ?: channelDescriptionMap.firstNotNullOfOrNull { entry ->
                            val key = entry.key
                            if (key != "default") {
                                entry.value
                            } else {
                                null
                            }
                        }
                deviceLanguage ?: ""
            } else {
                channelDescriptionMap["default"] ?: ""
            }
        }

        fun getNotificationIconColor(): Int? {
            return getColorInt(notificationIconColor)
        }

        fun getGroupNotificationIconColor(): Int? {
            return getColorInt(groupNotificationIconColor)
        }

        /**
         * Color.parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws
         * IllegalArgumentException for anything else, which becomes null; an empty string also
         * gives null, so callers can fall back to their own color.
         */
        private fun getColorInt(str: String): Int? {
            return if (str.isNotEmpty()) {
                try {
                    Color.parseColor(str)
                } catch (e: IllegalArgumentException) {
                    null
                }
            } else {
                null
            }
        }

        /**
         * More than two entries always counts as localized; with one or two entries, a "default"
         * key turns localization off. E.g. {default, ko} gives false and the "default" name is
         * used, while {ko, en} gives true.
         */
        private val useLocalizationInLocalChannelName: Boolean
            get() {
                return if (channelNameMap.size > 2) {
                    true
                } else {
                    channelNameMap.isNotEmpty() && !channelNameMap.containsKey("default")
                }
            }

        private val useLocalizationInLocalChannelDescription: Boolean
            get() {
                return if (channelDescriptionMap.size > 2) {
                    true
                } else {
                    channelDescriptionMap.isNotEmpty() && !channelDescriptionMap.containsKey("default")
                }
            }

        /**
         * Returns the JSON text, not a JSONObject; saveRemoteSettings stores these strings in an
         * array, and loadRemoteSettings reads each one back with getString before parsing.
         */
        fun toJsonObject(): String {
            val jsonObj = JSONObject()

            jsonObj.put("channelId", channelId)

            val channelNameObj = JSONObject()
            channelNameMap.forEach { (key, value) ->
                channelNameObj.put(key, value)
            }
            // The maps are nested as objects; the reader gets them back with optString, which
            // gives their JSON text, and parses that again.
            jsonObj.put("channelNameMap", channelNameObj)

            val channelDescriptionObj = JSONObject()
            channelDescriptionMap.forEach { (key, value) ->
                channelDescriptionObj.put(key, value)
            }
            jsonObj.put("channelDescriptionMap", channelDescriptionObj)

            jsonObj.put("defaultLanguage", defaultLanguage)

            jsonObj.put("showBadge", showBadge)

            jsonObj.put("importance", importance)

            jsonObj.put("notificationIconColor", notificationIconColor)

            jsonObj.put("groupNotificationIconColor", groupNotificationIconColor)

            return jsonObj.toString()
        }

        companion object {
            /**
             * Reverses toJsonObject. A missing or malformed name or description map makes
             * JSONObject("") or the nested parse throw, so the whole entry becomes null rather
             * than partly filled. Missing scalar fields become "" or false, e.g. no importance
             * gives "" and getImportance falls back to high.
             */
            fun getNotificationSettingsFromJsonObject(jsonObj: JSONObject): NotificationSettings? {
                return try {
                    val newSettings = NotificationSettings().apply {
                        channelId = jsonObj.optString("channelId")

                        val channelNameMap = HashMap<String, String>()
                        JSONObject(
                            jsonObj.optString(
                                "channelNameMap"
                            )
                        ).also { channelNameObj ->
                            channelNameObj.keys().forEach { key ->
                                channelNameMap[key] = channelNameObj.getString(key)
                            }
                        }
                        this.channelNameMap = channelNameMap

                        val channelDescriptionMap = HashMap<String, String>()
                        JSONObject(
                            jsonObj.optString(
                                "channelDescriptionMap"
                            )
                        ).also { channelDescriptionObj ->
                            channelDescriptionObj.keys().forEach { key ->
                                channelDescriptionMap[key] = channelDescriptionObj.getString(key)
                            }
                        }
                        this.channelDescriptionMap = channelDescriptionMap

                        defaultLanguage = jsonObj.optString("defaultLanguage")

                        // optBoolean gives false when the key is missing, unlike the constructor
                        // default of true.
                        showBadge = jsonObj.optBoolean("showBadge")

                        importance = jsonObj.optString("importance")

                        notificationIconColor = jsonObj.optString("notificationIconColor")

                        groupNotificationIconColor =
                            jsonObj.optString("groupNotificationIconColor")
                    }
                    newSettings
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Calls successListener exactly once on each path: at once when already loaded, after the
     * network reply when the cache is stale, or at once with the cached result otherwise.
     */
    @Synchronized
    private fun getRemoteSettings(context: Context, successListener: (Boolean) -> Unit) {
        // Returns true only when the cached string is non-empty and the whole array parsed without
        // an exception; entries with an empty channelId are skipped but do not make the load fail.
        fun loadRemoteSettings(): Boolean {
            var isLoaded = false

            val pushDataManager = PushNotificationDataManager(context)

            val remoteSettings = pushDataManager.loadRemoteCustomSettings()
            if (remoteSettings.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(remoteSettings)
                    for (i in 0 until jsonArray.length()) {
                        // Each array slot holds the JSON text written by toJsonObject, so it is
                        // read as a string and parsed into an object.
                        val item = JSONObject(jsonArray.getString(i))
                        val newSettings =
                            NotificationSettings.getNotificationSettingsFromJsonObject(
                                item
                            )
                        if (newSettings != null && newSettings.channelId.isNotEmpty()) {
                            remoteNotificationSettingsList.add(newSettings)
                        }
                    }

                    isLoaded = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return isLoaded
        }

        // Stores the array and the current time together, so the refresh check measures the
        // interval from this save.
        fun saveRemoteSettings(remoteSettingsJsonArray: JSONArray) {
            val pushDataManager = PushNotificationDataManager(context)

            pushDataManager.saveRemoteCustomSettings(
                remoteSettingsJsonArray.toString()
            )
            pushDataManager.saveLastRemoteSettingUpdateTime(System.currentTimeMillis())
        }

        Log.d(TAG, "getRemoteSettings : $isRemoteSettingsLoaded")

        if (isRemoteSettingsLoaded) {
            successListener.invoke(true)
            return
        }

        val pushDataManager = PushNotificationDataManager(context)

        // A stored value of 0 means no fetch has been recorded, which forces a fetch on the first
        // run.
        val lastUpdateTimeMS =
            pushDataManager.loadLastRemoteSettingUpdateTime()
        val currentTimeMS = System.currentTimeMillis()
        Log.d(
            TAG,
            "lastUpdateTimeMS / currentTimeMS : $lastUpdateTimeMS / $currentTimeMS"
        )

        // With a 24-hour interval and a last update of 1,000,000 ms, the fetch runs once the
        // current time reaches 87,400,000 ms.
        if (lastUpdateTimeMS == 0L ||
            currentTimeMS >= (lastUpdateTimeMS + getCustomChannelRefreshIntervalMS())
        ) {
            Log.d(TAG, "Try to update remote custom Settings.")
            // The session value for pushCustomChannelPath overrides the path; null or empty falls
            // back to "/push/channels".
            var path = SessionImpl.getInstance().getUrl("pushCustomChannelPath")
            if (path.isNullOrEmpty()) {
                path = "/push/channels"
            }

            val url = NotificationUtils.getGatewayUrlWithPath(path)

            Log.d(TAG, url)
            NetworkHelper(
                url,
                "GET",
                NetworkHelper.CONVERTER_JSON_OBJECT
            ).execute(
                hashMapOf(
                    "gameCode" to Configuration.getGameCode()
                )
            ) { result, response ->
                if (result.isSuccess) {
                    Log.d(TAG, "$result, $response")

                    // Collects every parsed channel, including ones with an empty id, so the saved
                    // cache mirrors the server reply; loadRemoteSettings filters out the empty ids
                    // later.
                    val channelSettingsJsonArray = JSONArray()

                    val errorCode = response.optInt("errorCode")
                    val errorMessage = response.optInt("errorMessage")
                    val resultData = response.optJSONObject("resultData")
                    if (resultData != null) {
                        val gameCode = resultData.optString("gameCode")
                        val channelType = resultData.optString("channelType")
                        val channelList = resultData.optJSONArray("channelList")
                        val channelDefaultLocale = resultData.optString("channelDefaultLocale")
                        // An empty channelDefaultLocale becomes "default", which the check further
                        // down uses to keep the built-in "en".
                        val defaultLanguage =
                            getLanguageFromLocalStr(channelDefaultLocale)

                        Log.d(TAG, "---- CustomRemoteChannels ----")
                        Log.d(TAG, "errorCode: $errorCode")
                        Log.d(TAG, "errorMessage: $errorMessage")
                        Log.d(TAG, "gameCode: $gameCode")
                        Log.d(TAG, "channelType: $channelType")
                        Log.d(TAG, "channelDefaultLocale: $channelDefaultLocale")

                        // channelList snippet
                        if (channelList != null) {
                            for (i in 0 until channelList.length()) {
                                // Each element of channelList is itself an array: one channel,
                                // with one object per locale, all folded into a single settings
                                // entry.
                                val channelSnippet = channelList.getJSONArray(i)
                                if (channelSnippet != null) {
                                    val newSettings = NotificationSettings()
                                    for (j in 0 until channelSnippet.length()) {
                                        val channelInfo = channelSnippet.getJSONObject(j)
                                        channelInfo?.apply {
                                            val seq = optInt("seq")
                                            val id = optString("id")
                                            val name = optString("name")
                                            val description = optString("description")
                                            val iconColor = optString("notificationIconColor")
                                            val locale = optString("locale")
                                            val language =
                                                getLanguageFromLocalStr(locale)

                                            // The first entry's id is kept; later locale entries
                                            // only add names and descriptions, unless the first id
                                            // was empty.
                                            if (newSettings.channelId.isEmpty()) {
                                                newSettings.channelId = id
                                            }

                                            // Keyed by the language part of the locale, e.g.
                                            // "ko_KR" gives "ko"; an entry with no locale is
                                            // stored under "default", and a later entry with the
                                            // same language overwrites an earlier one.
                                            newSettings.channelNameMap.put(language, name)

                                            newSettings.channelDescriptionMap.put(
                                                language,
                                                description
                                            )

                                            // The first non-empty icon color across the locale
                                            // entries is kept.
                                            if (newSettings.notificationIconColor.isEmpty()) {
                                                newSettings.notificationIconColor = iconColor
                                            }

                                            Log.d(TAG, "---- ChannelInfo ----")
                                            Log.d(TAG, "seq: $seq")
                                            Log.d(TAG, "id: $id")
                                            Log.d(TAG, "name: $name")
                                            Log.d(TAG, "description: $description")
                                            Log.d(TAG, "notificationIconColor: $iconColor")
                                            Log.d(TAG, "locale: $locale")
                                            Log.d(TAG, "language: $language")
                                            Log.d(TAG, "---------------------")
                                        }
                                    }

                                    // The constant's value is "default", the marker for an empty
                                    // server locale, so the built-in "en" stays unless the server
                                    // named a locale.
                                    if (defaultLanguage != IMPORTANCE_DEFAULT) {
                                        newSettings.defaultLanguage = defaultLanguage
                                    }

                                    if (newSettings.channelId.isNotEmpty()) {
                                        remoteNotificationSettingsList.add(newSettings)
                                    }

                                    channelSettingsJsonArray.put(newSettings.toJsonObject())
                                }
                            }
                        }
                    }

                    // Runs on every successful response, even when resultData is missing and the
                    // array is empty, so the timestamp is refreshed and the next fetch waits a
                    // full interval.
                    saveRemoteSettings(channelSettingsJsonArray)

                    successListener.invoke(true)
                } else {
                    Log.e(TAG, "getting CustomRemoteChannels is failed : $response")
                    // On a failed request the cached settings are used, and the callback reports
                    // whether they could be parsed.
                    successListener.invoke(loadRemoteSettings())
                }
            }
        } else {
            Log.d(TAG, "It is NOT time to remote custom settings update, Load the previous settings.")
            successListener.invoke(loadRemoteSettings())
        }
    }

    @Synchronized
    internal fun getLocalSettings(context: Context) { // local settings <local scheduled notification, Default notification>
        Log.d(TAG, "getLocalSettings : $isLocalSettingsLoaded")

        if (isLocalSettingsLoaded) {
            return
        }

        // getIdentifier returns 0 when the app has no res/xml/custom_notification_settings
        // resource, which leads to the not-found branch.
        val resId = context.resources.getIdentifier(
            XML_FILE_NAME,
            "xml",
            context.packageName
        )
        if (resId > 0) {
            try {
                val xpp = context.resources.getXml(resId)
                var eventType = xpp.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Tag names are matched ignoring case; every other tag in the file is
                        // passed over.
                        if (xpp.name.equals("localNotification", true)) {
                            if (xpp.attributeCount > 0) {
                                val newSettings = NotificationSettings()
                                for (i in 0 until xpp.attributeCount) {
                                    val attrName = xpp.getAttributeName(i)
                                    val attrValue = xpp.getAttributeValue(i)
                                    when {
                                        // The when takes the first match, so exact "channelName"
                                        // and "channelDescription" are tested before the prefixed
                                        // forms, which would also match them through contains.
                                        attrName.equals("channelId", true) -> {
                                            newSettings.channelId = attrValue
                                        }
                                        attrName.equals("channelName", true) -> {
                                            val key = "default"
                                            newSettings.channelNameMap[key] =
                                                attrValue
                                        }
                                        attrName.equals("channelDescription", true) -> {
                                            val key = "default"
                                            newSettings.channelDescriptionMap[key] =
                                                attrValue.lowercase(Locale.getDefault())
                                        }
                                        // A prefixed attribute such as "channelName-ko" is stored
                                        // under the key "ko"; having per-language keys alongside
                                        // "default" decides whether the name lookup localizes.
                                        attrName.contains("channelName-", true) -> {
                                            val key =
                                                attrName.replace("channelName-", "")
                                            newSettings.channelNameMap[key] =
                                                attrValue
                                        }
                                        attrName.contains("channelDescription-", true) -> {
                                            val key =
                                                attrName.replace("channelDescription-", "")
                                            newSettings.channelDescriptionMap[key] =
                                                attrValue
                                        }
                                        attrName.equals("defaultLanguage", true) -> {
                                            newSettings.defaultLanguage = attrValue
                                        }
                                        // Only a value of "false", in any case, turns the badge
                                        // off; any other value keeps the default of true.
                                        attrName.equals("showBadge", true) -> {
                                            val value =
                                                xpp.getAttributeValue(i)
                                            if (value.equals("false", true)) {
                                                newSettings.showBadge = false
                                            }
                                        }
                                        attrName.equals("importance", true) -> {
                                            newSettings.importance = attrValue
                                        }
                                        attrName.equals("notificationIconColor", true) -> {
                                            newSettings.notificationIconColor = attrValue
                                        }
                                        attrName.equals("groupNotificationIconColor", true) -> {
                                            newSettings.groupNotificationIconColor = attrValue
                                        }
                                    }
                                }
                                // An entry without a channelId is dropped, since lookups are done
                                // by id.
                                if (newSettings.channelId.isNotEmpty()) {
                                    localNotificationSettingsList.add(newSettings)
                                }
                            }
                        } else if (xpp.name.equals("defaultNotification", true)) {
                            if (xpp.attributeCount > 0) {
                                // A later defaultNotification tag replaces an earlier one
                                // entirely, because a new object is created for each tag that has
                                // attributes.
                                defaultNotificationSettings = NotificationSettings()
                                for (i in 0 until xpp.attributeCount) {
                                    val attrName = xpp.getAttributeName(i)
                                    val attrValue = xpp.getAttributeValue(i)
                                    when {
                                        attrName.equals(
                                            "notificationIconColor",
                                            true
                                        ) -> {
                                            defaultNotificationSettings?.apply {
                                                this.notificationIconColor = attrValue
                                            }
                                        }
                                        attrName.equals(
                                            "groupNotificationIconColor",
                                            true
                                        ) -> {
                                            defaultNotificationSettings?.apply {
                                                this.groupNotificationIconColor = attrValue
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Moves the parser to the next event; the loop ends at END_DOCUMENT.
                    eventType = xpp.next()
                }

                isLocalSettingsLoaded = true
            } catch (e: Exception) {
                Log.w(TAG, "${XML_FILE_NAME}.xml file parsing fail.")
                e.printStackTrace()
            }
        } else {
            Log.e(TAG, "res/xml/${XML_FILE_NAME}.xml file is not found.")
            // Marked as loaded so the lookup is not repeated; with no local entries,
            // useOnlyCustomChannels then returns false.
            isLocalSettingsLoaded = true
        }
    }

    /**
     * Takes the part before the first underscore and lowercases it, e.g. "en_US" gives "en" and
     * "ja" stays "ja"; an empty input gives "default".
     */
    private fun getLanguageFromLocalStr(localeStr: String): String {
        return if (localeStr.isNotEmpty()) {
            localeStr.split("_")[0].lowercase()
        } else {
            IMPORTANCE_DEFAULT
        }
    }

    /**
     * 서버에서 내려받은 커스텀 채널 설정 리프레시 주기 - (ms)
     * 디폴트는 24시간이며 platform값으로 전달 받음
     */
    private fun getCustomChannelRefreshIntervalMS(): Long {
        // The platform value is read as text; a non-numeric string throws and is caught, and zero
        // or negative hours are ignored, so both fall through to the 24-hour default. E.g. "6"
        // gives 21,600,000 ms.
        val platformDetails = PlatformDetails.get("pushChannelRefreshHour")
        if (!platformDetails.isNullOrEmpty()) {
            try {
                val hour = platformDetails.toLong()
                if (hour > 0) {
                    Log.d(TAG, "pushChannelRefreshHour : $hour hour")
                    return convertHourToMS(hour)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        Log.d(TAG, "pushChannelRefreshHour : $DEFAULT_REMOTE_CUSTOM_SETTINGS_REFRESH_INTERVAL_HOUR hour (default)")
        return convertHourToMS(DEFAULT_REMOTE_CUSTOM_SETTINGS_REFRESH_INTERVAL_HOUR)
    }

    private fun convertHourToMS(hour: Long): Long {
        // One hour is 3,600,000 ms, so 24 gives 86,400,000.
        return hour * 60L * 60L * 1000L
    }

    // gdi 채널 삭제 여부 확인 및 현재 존재하는 채널 확인
    val removedChannelIdList = arrayListOf<String>()
    /**
     * Compares the ids saved on an earlier run with the current ones and records the ids that are
     * gone, then saves the current set. E.g. saved {a, b, c} and current {a, c} add "b" to the
     * removed list and save {a, c}.
     */
    private fun checkRemovedChannel(
        context: Context,
        currentCustomChannelIdList: HashSet<String>
    ) {
        val pushDataManager = PushNotificationDataManager(context)

        val savedCustomChannelIdList = PushNotificationDataManager(context).loadCustomChannelIdList()
        if (savedCustomChannelIdList.isNotEmpty()) {
            for (savedChannelId in savedCustomChannelIdList) {
                if (!currentCustomChannelIdList.contains(savedChannelId)) {
                    removedChannelIdList.add(savedChannelId)
                }
            }
        }

        // An empty current set is not saved, so the earlier saved ids are kept for the next
        // comparison.
        if (currentCustomChannelIdList.size > 0) {
            pushDataManager.saveCustomChannelIdList(currentCustomChannelIdList)
        }
    }
}
