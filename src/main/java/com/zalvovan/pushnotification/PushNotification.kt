/*
 * Registers the device's Firebase messaging token with a game push server and manages per-player
 * push preferences and Android notification permission. A token from FirebaseMessaging goes to
 * makePushData, which gathers player, locale and device fields. It then passes validate and an
 * update check that compares a flattened string of those fields with the one saved after the last
 * successful upload, and finally an HTTP POST. Persistent state sits behind
 * PushNotificationDataManager, which getPushDM creates afresh on each call, while
 * isUpdateCustomChannels lives only for the process. Game-details changes trigger automatic
 * re-registration and channel rebuilding, and registration results are posted to callers on the
 * main looper through handler.
 */
package com.zalvovan.pushnotification

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.remote.NotificationClickReceiver
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.pushnotification.permission.PermissionRequestManager
import com.zalvovan.util.Utils
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object PushNotification {
    /**
     * Sent as sdkVersion in every upload and saved by isNewVersion, which compares against it to
     * detect a plug-in version change.
     */
    const val VERSION = "4.10.0.1.1"
    private const val tag = "PushNotification"

    /**
     * Main-looper handler used to post registration results, so listeners of
     * registerForRemoteNotificationInternal and updatePushToServer run on the main thread whatever
     * thread produced the result.
     */
    internal val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs when game details change. With push info already saved, it stores a changed language
     * and, when checkRegisterPush allows or the language changed, re-sends registration if
     * Configuration.isOconnect is true. With nothing saved, it rebuilds notification channels. It
     * then registers whenever checkRegisterPush allows, and refreshes custom channels for
     * registered Oconnect setups.
     */
    private val gameDetailsListener: (Context, String, String, String) -> Unit = { activity, language, countryCode, region ->
        PushNotificationLogger.d("GameDetails Listener, callRegister: ${getPushDM(activity).callRegister()}")

        if (isRegistered(activity)) {
            // The language is compared before it is saved below, so a changed language alone is
            // enough to force a re-send.
            if (checkRegisterPush(activity) || language != getPushDM(activity).getLanguage()) {
                if (language != getPushDM(activity).getLanguage()) {
                    getPushDM(activity).setLanguage(language)
                }

                if (Configuration.isOconnect(activity)) {
                    registerForRemoteNotificationInternal(activity, listener = { result: Result ->
                        if (result.isSuccess) {
                            PushNotificationLogger.d("Auto Update Push Success")
                        } else {
                            PushNotificationLogger.e(
                                "Auto Update Push Fail code : " + result.code + ", message : " + result.message,
                                "PUSH_AUTO_UPDATE_ERROR")
                        }
                    })
                } else {
                    PushNotificationLogger.d("Auto Update Push Success(Launcher)")
                }
            }
        } else if (!isUpdateCustomChannels || isNewVersion(activity)) {
            // Set before the rebuild so later events in this process skip it unless isNewVersion
            // reports a change; because of short-circuiting, isNewVersion (which also saves
            // VERSION) is only reached once this flag is already true.
            isUpdateCustomChannels = true
            // All channels are removed first so the default one and, for Oconnect, the custom ones
            // are recreated from scratch.
            NotificationUtils.removeAllNotificationChannels(activity)
            NotificationChannelManager.createDefaultChannel(activity)
            if (Configuration.isOconnect(activity)) {
                NotificationChannelManager.updateCustomChannels(activity)
            }
        }

        if (checkRegisterPush(activity)) {
            // Comparing with false means only an explicit false clears callRegister; a null answer
            // leaves it set. Registration still runs on the next line either way, but with
            // callRegister cleared a later event only retries while autoEnabled is true.
            if (NotificationUtils.hasPostNotificationsPermission(activity) == false) {
                getPushDM(activity).setCallRegister(false)
            }

            // Uses the default update type and no listener, so the outcome is only logged inside
            // registerForRemoteNotificationInternal.
            registerForRemoteNotificationInternal(activity)
        }

        if (isRegistered(activity) && Configuration.isOconnect(activity)) {
            NotificationChannelManager.updateCustomChannels(activity)
        }
    }

    private val authDataManagerListener: (Set<String>, Map<String, Any>, Map<String, Any>) -> Unit = { changedKeys, newExtrasMap, oldExtrasMap ->
        if (newExtrasMap.containsKey(Constant.MODULE_NAME_PUSH) && oldExtrasMap.containsKey(Constant.MODULE_NAME_PUSH)) {
            if (Configuration.getZone() == "test") {
                PushNotificationLogger.d("in QA test zone")
            }
            val newPushExtras = newExtrasMap[Constant.MODULE_NAME_PUSH]
            val oldPushExtras = oldExtrasMap[Constant.MODULE_NAME_PUSH]
            if (newPushExtras == oldPushExtras) {
                PushNotificationLogger.d("oldExtras and newExtras : Check")
            } else {
                PushNotificationLogger.d("oldExtras and newExtras : Not Equal")
            }
        }
    }

    /**
     * Not persisted, so each new process rebuilds channels once on its first game-details event
     * while no push info is saved.
     */
    internal var isUpdateCustomChannels = false

    /**
     * Runs on first access of the object: logs VERSION, subscribes to game-details and auth-data
     * changes, and hooks the click receiver only if ActivityManager already holds an application
     * context.
     */
    init {
        Log.i(tag, "[Plug-in Version] PushNotification : $VERSION")
        GameDetails.addListener(gameDetailsListener)
        AuthDataManager.addListener(PushNotificationAuthDataManagerListener)
        ActivityManager.getInstance().applicationContext?.let { NotificationClickReceiver.setOnIntentEventReceiver(it) }
    }

    /**
     * This and the following getters and setters log the call and delegate to a newly created
     * PushNotificationDataManager; nothing is cached in this object.
     */
    fun setEnabledForegroundNoticeNotification(context: Context, enable: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, enable)
        getPushDM(context).setEnabledForegroundNoticeNotification(enable)
    }

    fun enabledForegroundNoticeNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        return getPushDM(context).enabledForegroundNoticeNotification()
    }

    fun setEnabledForegroundGameNotification(context: Context, enable: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, enable)
        getPushDM(context).setEnabledForegroundGameNotification(enable)
    }

    fun enabledForegroundGameNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        return getPushDM(context).enabledForegroundGameNotification()
    }

    fun getPushCharacterName(context: Context): String {
        PushNotificationLog.printAPICalledLog("String", context)
        return getPushDM(context).loadPushCharacterName()
    }

    fun setPushCharacterName(context: Context, characterName: String) {
        PushNotificationLog.printAPICalledLog("void", context, characterName)
        getPushDM(context).savePushCharacterName(characterName)
    }

    /**
     * Fetches the current FCM token asynchronously and answers with a pair of (error message,
     * token). On success the message is empty and the token non-null; on failure the token is null
     * and the message is the exception's message, an empty string if there is none, or "token is
     * null".
     */
    private fun getFirebaseInstanceIdToken(listener: (Pair<String, String?>) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { fcmTokenTask ->
            if (!fcmTokenTask.isSuccessful) {
                // Failures on devices without Play services are logged only at debug level; all
                // others are logged as errors with a tag.
                if (isGooglePlayServicesAvailable()) {
                    PushNotificationLogger.e(
                        "getInstanceId failed  : " + fcmTokenTask.exception,
                        "PUSH_GET_TOKEN_ERROR"
                    )
                } else {
                    PushNotificationLogger.d("getInstanceId failed  : " + fcmTokenTask.exception)
                }
                listener(Pair(fcmTokenTask.exception?.message ?: "", null))
                return@OnCompleteListener
            }

            val token = fcmTokenTask.result
            if (token != null) {
                PushNotificationLogger.d("token : $token")
                listener(Pair("", token))
            } else {
                PushNotificationLogger.e("token is null", "PUSH_GET_TOKEN_ERROR")
                listener(Pair("token is null", null))
            }
        })
    }

    /**
     * Returns true when no application context is available, so token failures in that state are
     * logged as errors.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        return ActivityManager.getInstance().applicationContext?.let { context ->
            GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } ?: true
    }

    /**
     * Builds the POST body from pushData. osType is always 0 and moduleVersion always "push"; a
     * non-null savedWorld replaces pushData.worldID, e.g. savedWorld "w2" with worldID "w1" sends
     * worldId "w2".
     */
    private fun makePushJSONObject(pushData: PushData, updateType: String, savedWorld: String? = null): JSONObject {
        val reqParams = JSONObject()
        with(reqParams) {
            put("playerId", pushData.playerID)
            put("deviceKey", pushData.deviceKey)
            put("registrationId", pushData.registrationId)
            put("agreements", pushData.pushAllowFlag)
            put("osType", 0)
            put("geoLocation", pushData.countryCode)
            put("joinedCountry", pushData.joinedCountryCode)
            put("timeZone", pushData.timeZone)
            put("locale", pushData.locale)
            put("region", pushData.region)
            put("worldId", if (savedWorld == null) pushData.worldID else savedWorld)
            put("sdkVersion", VERSION)
            put("moduleVersion", "push")
            put("gameVersion", pushData.appVersion)
            put("operateType", updateType)
        }

        return reqParams
    }

    /**
     * Checks prerequisites in a fixed order and returns the first failure: -1 game code, -2 player
     * ID, -3 game token, -4 no saved push info, otherwise 0. A player with an empty game token and
     * no saved info gets -3, since earlier checks win. Callers decide which codes are fatal:
     * updatePushToServer tolerates -4, setAllowPushNotification does not.
     */
    internal fun PushData.validate(): Pair<Int, String> = when {
        gameCode.isEmpty() -> {
            -1 to "gameCode is null or empty. try again after set gameCode."
        }
        playerID.isEmpty() -> {
            -2 to "playerID is null or empty. try again after createSession."
        }
        gameToken.isEmpty() -> {
            -3 to "gameToken is null or empty. try again after signIn."
        }
        pushDM.loadPushInfo().isNullOrEmpty() -> {
            -4 to "registerID is null or empty. try again after register."
        }
        else -> 0 to "validate"
    }

    /**
     * True once non-blank push info has been saved, which in this object happens only after a
     * successful upload in updatePushToServer.
     */
    fun isRegistered(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        val pushInfo = getPushDM(context).loadPushInfo()
        return !pushInfo.isNullOrBlank()
    }

    /**
     * Public entry point. It records callRegister so that later game-details events keep
     * re-registering even after disableAutoRegister, then runs the internal flow with a listener
     * that logs the result under the same request id before passing it on.
     */
    fun registerForRemoteNotification(context: Context, listener: (Result) -> Unit) {
        val requestId = PushNotificationLog.printAPICalledLog("void", context, listener)

        PushNotificationLogger.d("registerForRemoteNotification called")

        val wrappedListener = { result: Result ->
            PushNotificationLog.printAPIResultLog(requestId, result)
            listener(result)
        }

        getPushDM(context).setCallRegister(true)
        registerForRemoteNotificationInternal(context, listener = wrappedListener)
    }

    /**
     * Any difference in SDK version, player, token, app version, locale, countries, region, time
     * zone, world or zone forces an upload; fields left out of the info string, such as deviceKey
     * or pushAllowFlag, do not trigger one on their own.
     */
    private fun needToUpdatePush(pushData: PushData): Boolean {
        val pushInfo = makePushInfoWithPushData(pushData)
        val savedPushInfo = pushData.pushDM.loadPushInfo()

        return if (pushInfo != savedPushInfo) {
            com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")
            com.zalvovan.Log.v(tag, "pushInfo : $pushInfo")
            true
        } else {
            com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")
            false
        }
    }

    /**
     * Gets a token and hands it to updatePushToServer. A null or empty token skips the server and
     * reports FIREBASE_PUSH_ERROR with the token error message, posted to the main looper.
     * listener may be null, in which case results are only logged.
     */
    internal fun registerForRemoteNotificationInternal(context: Context, updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE, savedWorld: String? = null, listener: ((Result) -> Unit)? = null) {
        PushNotificationLogger.d("registerForRemoteNotificationInternal updateType : $updateType, savedWorld : $savedWorld")

        getFirebaseInstanceIdToken({ (errorMessage, token) ->
            if (!token.isNullOrEmpty()) {
                updatePushToServer(context, token, updateType, savedWorld) { result: Result ->
                    if (result.isSuccess) {
                        PushNotificationLogger.d("updatePushToServer Success")
                    } else {
                        PushNotificationLogger.e(
                            "updatePushToServer Fail code : " + result.code + ", message : " + result.message,
                            "PUSH_UPDATE_TO_SERVER_ERROR"
                        )
                    }
                    listener?.invoke(result)
                }
            } else {
                handler.post {
                    listener?.invoke(
                        Result(
                            "NETMARBLES_DOMAIN",
                            1048578,
                            ZalvovanCode.FIREBASE_PUSH_ERROR,
                            errorMessage
                        )
                    )
                }
            }
        })
    }

    /**
     * Builds and validates push data, then skips the request for update calls when nothing
     * changed. Otherwise it builds the body, resolves the path and POSTs with game code and access
     * token headers. On success it saves the info string so the next unchanged call
     * short-circuits. Each outcome reaches listener through handler.
     */
    internal fun updatePushToServer(context: Context, token: String, updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE, savedWorld: String? = null, listener: (Result) -> Unit) {

        val detailCodeBase by lazy { ZalvovanCode.PUSH_UPDATE_TO_SERVER_ERROR }

        val pushData = makePushData(context, token)
        val validate = pushData.validate()
        // -4 passes because a first registration has no saved info yet. The error detail is the
        // base plus the negative code, e.g. a missing player ID gives base + (-2), that is base -
        // 2.
        if (validate.first != 0 && validate.first != -4) {
            handler.post {
                listener(
                    Result(
                        "NETMARBLES_DOMAIN",
                        1048578,
                        detailCodeBase + validate.first,
                        validate.second
                    )
                )
            }
            return
        }

        // Only the update type is checked for changes; any other type always sends.
        if (updateType == NM_PUSH_OPERATE_TYPE_UPDATE && !needToUpdatePush(pushData)) {
            com.zalvovan.Log.v(tag, "don't needToUpdatePush")
            handler.post {
                listener(Result(0, 2, "Success"))
            }
            return
        }

        com.zalvovan.Log.v(tag, "needToUpdatePush")

        // On a JSON failure an empty object is sent instead of aborting the request.
        val pushJSONObject = try {
            makePushJSONObject(pushData, updateType, savedWorld)
        } catch (e: JSONException) {

            e.printStackTrace()
            JSONObject()
        }

        // A path supplied by the session wins; a null or empty one falls back to the built-in
        // devices path.
        val path = SessionImpl.getInstance().getUrl("pushUpdatePath").let {
            if (it.isNullOrEmpty()) {
                "/push/v4/devices"
            } else {
                it
            }
        }

        val url = NotificationUtils.getGatewayUrlWithPath(path)

        com.zalvovan.Log.d(tag, url)

        /**
         * 1. 푸시 토큰 정보를 서버로 보낸다.
         */
        val httpRequest = NetworkHelper(
            url,
            "POST",
            NetworkHelper.CONVERTER_JSON_OBJECT
        )

        httpRequest.addHeaders(
            hashMapOf(
                "Content-Type" to "application/json",
                "GameCode" to pushData.gameCode,
                "AccessToken" to pushData.gameToken
            )
        )

        httpRequest.execute(pushJSONObject) { result: Result, response: JSONObject? ->
            if (result.isSuccess) {
                // remembered so that an unchanged state is not sent again
                pushData.pushDM.savePushInfo(makePushInfoWithPushData(pushData))
            } else {
                PushNotificationLogger.d("$path failed : " + result.message)
            }
            // The listener is posted on both success and failure, and on success only after the
            // info string has been saved.
            handler.post {
                listener(result)
            }
        }
    }

    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int {
        // Returns NONE below Android 13, where there is no runtime notification permission,
        // otherwise GRANTED or DENIED from PermissionRequestManager.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionRequestManager.areNotificationsEnabled(context)) {
                PERMISSION_CODE_GRANTED
            } else {
                PERMISSION_CODE_DENIED
            }
        } else {
            PERMISSION_CODE_NONE
        }
    }

    @JvmStatic
    fun requestNotificationPermission(context: Context, listener: NotificationPermissionResultListener) {
        // Three outcomes. Below Android 13, NONE at once. On Android 13+ with an app targeting
        // 13+, the POST_NOTIFICATIONS request result is mapped to GRANTED or DENIED. On Android
        // 13+ with a lower target, the default channel is created and NONE is reported without a
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isTargetingMoreThanTiramisu(context)) {
                val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                PermissionRequestManager.requestPermission(context, permissions, object : PermissionRequestManager.PermissionsResultListener {
                    override fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray, isAllGranted: Boolean) {
                        val permissionResultCode = if (isAllGranted) PERMISSION_CODE_GRANTED else PERMISSION_CODE_DENIED
                        listener.onRequestPermissionResult(permissionResultCode)
                    }
                })
            } else {
                NotificationChannelManager.createDefaultChannel(context)
                listener.onRequestPermissionResult(PERMISSION_CODE_NONE)
            }
        } else {
            listener.onRequestPermissionResult(PERMISSION_CODE_NONE)
        }
    }

    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        PermissionRequestManager.openAppNotificationSettings(context)
    }

    /**
     * PackageManager offers the target SDK lookup only on Android 12+, and below that 0 is used,
     * which yields false; its only caller runs on Android 13+, so the lookup branch is the one
     * taken.
     */
    private fun isTargetingMoreThanTiramisu(context: Context): Boolean {
        val targetSdkVersion: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.packageManager.getTargetSdkVersion(context.packageName)
        } else {
            0
        }

        return targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Snapshot of everything an upload needs, taken at one moment by makePushData; pushDM travels
     * with it so later steps read and save state through the same manager.
     */
    internal data class PushData(
        val gameCode: String,
        val playerID: String,
        val deviceKey: String,
        val pushAllowFlag: Int,
        val gameToken: String,
        val registrationId: String,
        val version: String,
        val appVersion: String,
        val countryCode: String,
        val joinedCountryCode: String,
        val region: String,
        val timeZone: String,
        val zone: String,
        val worldID: String,
        val locale: String,
        val pushDM: PushNotificationDataManager
    )

    /**
     * Collects current values, replacing each missing string with "" so validate can test for
     * emptiness, and a missing zone with "real".
     */
    internal fun makePushData(context: Context, token: String): PushData {
        val version = Configuration.getSDKVersion()
        val gameCode = Configuration.getGameCode() ?: ""
        val playerID = AuthDataManager.getPlayerID(context) ?: ""
        val gameToken = AuthDataManager.getGameToken(context) ?: ""
        val registrationId = token
        val locale = Locale.getDefault().toString()

        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val countryCode = PlatformDetails.getCountryCode(context) ?: ""
        val timeZone = Utils.getTimeZoneOnLog()
        val region = AuthDataManager.getRegion(context) ?: ""
        val zone = Configuration.getZone() ?: "real"
        val worldID = AuthDataManager.getWorldID(context) ?: ""

        val appVersion = Utils.getAppVersion(context) ?: ""

        /**
         * The joined country picks one of two fixed values passed to loadPushAllowFlag together
         * with the player ID; generateAllowCode makes the same choice.
         */
        val regionCode = if (joinedCountryCode == "KR") 1000110 else 1000111
        val pushDM: PushNotificationDataManager = getPushDM(context)
        val pushAllowFlag = pushDM.loadPushAllowFlag(playerID, regionCode)

        /**
         * Device key falls back from the Android ID to the key stored by AuthDataManager, then to
         * an empty string; validate does not check it, so an empty key is still sent.
         */
        var deviceKey = Utils.getAndroidID(context)
        if (deviceKey == null) {
            deviceKey = AuthDataManager.getDeviceKey(context)
        }
        if (deviceKey == null) {
            deviceKey = ""
        }

        return PushData(
            gameCode,
            playerID,
            deviceKey,
            pushAllowFlag,
            gameToken,
            registrationId,
            version,
            appVersion,
            countryCode,
            joinedCountryCode,
            region,
            timeZone,
            zone,
            worldID,
            locale,
            pushDM
        )
    }

    /**
     * Flattens selected fields into a comma-separated key=value string such as
     * "SDKVersion=...,PlayerID=p1,...,Zone=real". The same string is saved after upload and
     * compared in needToUpdatePush, so adding or reordering fields makes every stored string
     * differ and forces one re-upload.
     */
    internal fun makePushInfoWithPushData(pushData: PushData): String {
        return buildString {
            append("SDKVersion=")
            append(pushData.version)
            append(",PlayerID=")
            append(pushData.playerID)
            append(",RegistrationID=")
            append(pushData.registrationId)
            append(",AppVersion=")
            append(pushData.appVersion)
            append(",Locale=")
            append(pushData.locale)
            append(",CountryCode=")
            append(pushData.countryCode)
            append(",JoinedCountryCode=")
            append(pushData.joinedCountryCode)
            append(",Region=")
            append(pushData.region)
            append(",TimeZone=")
            append(pushData.timeZone)
            append(",WorldID=")
            append(pushData.worldID)
            append(",Zone=")
            append(pushData.zone)
        }
    }

    /**
     * Builds a new manager on every call; callers that need several reads in a row keep the
     * returned instance.
     */
    internal fun getPushDM(context: Context): PushNotificationDataManager {
        return PushNotificationDataManager(context)
    }

    /**
     * True when auto registration is enabled or an explicit register call was recorded.
     * disableAutoRegister and registerForRemoteNotification are the public switches for these two
     * flags.
     */
    internal fun checkRegisterPush(context: Context): Boolean {
        val pushDM = getPushDM(context)
        if (pushDM.autoEnabled()) {
            com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(true)")
            return true
        } else {
            if (pushDM.callRegister()) {
                com.zalvovan.Log.v(tag, "checkRegisterPush:callRegister(true)")
                return true
            } else {
                com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(false):isRegistered(false)")
                return false
            }
        }
    }

    /**
     * Saves VERSION whenever it differs from the stored value, so it returns true only once per
     * version change; every call with a new version also performs this write.
     */
    internal fun isNewVersion(context: Context): Boolean {
        val pushDM = getPushDM(context)
        if (pushDM.getVersion() != VERSION) {
            pushDM.setVersion(VERSION)
            return true
        }

        return false
    }

    fun disableAutoRegister(context: Context) {
        PushNotificationLog.printAPICalledLog("void", context)
        getPushDM(context).setAutoEnabled(false)
    }

    /**
     * Fetches a token and validates it, where any nonzero code fails with base + 3. It succeeds
     * without a request when every type is NONE, and otherwise PATCHes only the ON/OFF fields. An
     * error_code in the body counts as failure, and on full success a merged allow code is saved
     * locally. Results are delivered directly, not through handler.
     */
    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (Result) -> Unit) {
        val requestId = PushNotificationLog.printAPICalledLog("void", context, allowTypes, listener)
        PushNotificationLogger.d("setAllowPushNotification called allowTypes : $allowTypes")

        val wrappedListener: (Result) -> Unit = { result: Result ->
            PushNotificationLog.printAPIResultLog(requestId, result)
            listener(result)
        }

        val detailCodeBase by lazy { AuthRestApiErrorCode.REST_API_SET_ALLOW_PUSH_NOTIFICATION_ERROR }
        // JSON parse errors in the server response are reported as base + 10.
        val serverJSONException by lazy { detailCodeBase + 10 }

        // NONE leaves the value out, so the server keeps it unchanged
        fun addParams(json: JSONObject, key: String, type: AllowType) {
            when (type) {
                AllowType.ON -> json.put(key, true)
                AllowType.OFF -> json.put(key, false)
                else -> {}
            }
        }

        // Every branch below, including each error, calls wrappedListener exactly once.
        getFirebaseInstanceIdToken({ (errorMessage, token) ->
            if (!token.isNullOrEmpty()) {
                val pushData = makePushData(context, token)
                val validate = pushData.validate()
                if (validate.first != 0) {
                    wrappedListener(
                        Result(
                            "NETMARBLES_DOMAIN",
                            1048578,
                            detailCodeBase + 3,
                            validate.second
                        )
                    )
                    return@getFirebaseInstanceIdToken
                }

                if (allowTypes.isAllNone()) {
                    wrappedListener(Result(0, 0, "Success: allowTypes are all NONE. changed nothing."))
                    return@getFirebaseInstanceIdToken
                }

                val reqParams = JSONObject()

                addParams(reqParams, "nightPushAllow", allowTypes.nightNotice)
                addParams(reqParams, "noticePushAllow", allowTypes.notice)
                addParams(reqParams, "gamePushAllow", allowTypes.game)

                // Addressed by player ID and FCM token under a fixed v3 path, unlike registration,
                // which can take a path from the session.
                val url = NotificationUtils.getGatewayUrlWithPath("/push/v3/players/${pushData.playerID}/devices/${pushData.registrationId}")

                val httpRequest = NetworkHelper(
                    url,
                    "PATCH",
                    NetworkHelper.CONVERTER_JSON_OBJECT
                )

                httpRequest.addHeaders(
                    hashMapOf(
                        "Content-Type" to "application/json",
                        "GameCode" to pushData.gameCode,
                        "AccessToken" to pushData.gameToken
                    )
                )

                httpRequest.execute(reqParams) { result: Result, response: JSONObject? ->
                    if (!result.isSuccess) {
                        wrappedListener(result)
                        return@execute
                    }

                    try {
                        // A successful request can still carry an error object; error_message must
                        // then be present, or getString throws and the catch below reports base +
                        // 10.
                        if (response != null && response.has("error_code")) {
                            wrappedListener(
                                Result(
                                    "NETMARBLES_DOMAIN",
                                    1048578,
                                    detailCodeBase + 6,
                                    response.getString("error_message")
                                )
                            )
                            return@execute
                        }
                    } catch (e: JSONException) {
                        wrappedListener(
                            Result(
                                "NETMARBLES_DOMAIN",
                                1048578,
                                serverJSONException,
                                e.message ?: ""
                            )
                        )
                        return@execute
                    }

                    // NONE types keep the digit from the stored flag, so the saved code merges
                    // this request with earlier settings; see generateAllowCode.
                    pushData.pushDM.savePushAllowFlag(generateAllowCode(context, pushData.playerID, allowTypes))
                    wrappedListener(Result(0, 0, "Success"))
                }
            } else {
                wrappedListener(
                    Result(
                        "NETMARBLES_DOMAIN",
                        1048578,
                        ZalvovanCode.FIREBASE_PUSH_ERROR,
                        errorMessage
                    )
                )
            }
        })
    }

    /**
     * Reads allow settings from local storage only and sends no server request. A token is still
     * fetched, and if that fails the FIREBASE error is returned with all types ON.
     */
    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        val requestId = PushNotificationLog.printAPICalledLog("void", context, listener)
        PushNotificationLogger.d("getAllowPushNotification called")

        val wrappedListener = { result: Result, allowTypes: AllowTypes ->
            PushNotificationLog.printAPIResultLog(requestId, result, allowTypes)
            listener(result, allowTypes)
        }

        val defaultAllowTypes by lazy { AllowTypes(AllowType.ON, AllowType.ON, AllowType.ON) }
        val detailCodeBase by lazy { AuthRestApiErrorCode.REST_API_GET_ALLOW_PUSH_NOTIFICATION_ERROR }

        getFirebaseInstanceIdToken({ (errorMessage, token) ->
            if (!token.isNullOrEmpty()) {
                val pushData = makePushData(context, token)
                val allowFlag = pushData.pushAllowFlag
                // A stored flag of -1 returns the all-ON defaults.
                if (allowFlag == -1) {
                    wrappedListener(Result(0, detailCodeBase + 0, "Success"), defaultAllowTypes)
                    return@getFirebaseInstanceIdToken
                }

                // digits of the flag: hundreds = notice, tens = game, ones = night notice
                val allowTypes = AllowTypes(
                    notice = if (allowFlag % 1000 / 100 == 1) AllowType.ON else AllowType.OFF,
                    game = if (allowFlag % 100 / 10 == 1) AllowType.ON else AllowType.OFF,
                    nightNotice = if (allowFlag % 10 == 1) AllowType.ON else AllowType.OFF
                )

                // E.g. a flag of 1000101 decodes to notice ON, game OFF, night notice ON; any
                // digit other than 1 reads as OFF.
                wrappedListener(Result(0, detailCodeBase + 0, "Success"), allowTypes)
            } else {
                wrappedListener(
                    Result(
                        "NETMARBLES_DOMAIN",
                        1048578,
                        ZalvovanCode.FIREBASE_PUSH_ERROR,
                        errorMessage
                    ), defaultAllowTypes
                )
            }
        })
    }

    /**
     * Requested or reported state for each push type: ON and OFF are sent to the server, NONE
     * leaves the value unchanged.
     */
    data class AllowTypes(
        val notice: AllowType,
        val game: AllowType,
        val nightNotice: AllowType
    )

    /**
     * NONE appears only in requests; getAllowPushNotification returns only ON or OFF.
     */
    enum class AllowType {
        NONE,
        ON,
        OFF
    }

    /**
     * Maps a JSON boolean to ON or OFF; getBoolean throws JSONException when the key is missing or
     * not boolean-like.
     */
    internal fun parseAllowPushNotification(resultData: JSONObject, key: String): AllowType {
        return if (resultData.getBoolean(key)) AllowType.ON else AllowType.OFF
    }

    private const val NM_PUSH_OPERATE_TYPE_UPDATE: String = "U"
    private const val NM_PUSH_OPERATE_TYPE_DELETE: String = "D"

    /**
     * Codes passed to NotificationPermissionResultListener and returned by
     * getCurrentNotificationPermissionCode; NONE marks cases with no runtime permission to ask
     * for.
     */
    const val PERMISSION_CODE_NONE: Int = -99
    const val PERMISSION_CODE_GRANTED: Int = 0
    const val PERMISSION_CODE_DENIED: Int = -1

    /**
     * Builds 1000000 + notice*100 + game*10 + night notice, each digit 1 or 0, with NONE copying
     * that digit from the stored flag. E.g. stored 1000101 with notice NONE, game ON, night OFF
     * gives 1000000 + 100 + 10 + 0 = 1000110.
     */
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes): Int {
        var code = 1000000

        val pushDM = getPushDM(context)
        val country = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val regionCode = if (country == "KR") 1000110 else 1000111
        val nightFlag = pushDM.loadPushAllowFlag(playerID, regionCode)

        code += when (allowTypes.notice) {
            AllowType.NONE -> nightFlag % 1000 / 100
            AllowType.ON -> 1
            AllowType.OFF -> 0
        } * 100

        code += when (allowTypes.game) {
            AllowType.NONE -> nightFlag % 100 / 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        } * 10

        code += when (allowTypes.nightNotice) {
            AllowType.NONE -> nightFlag % 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        return code
    }

    /**
     * True only when all three fields are NONE, in which case setAllowPushNotification succeeds
     * without any request.
     */
    internal fun AllowTypes.isAllNone(): Boolean {
        return notice == AllowType.NONE && game == AllowType.NONE && nightNotice == AllowType.NONE
    }

    /**
     * Functional interface, so Kotlin callers can pass a lambda; it receives one of the
     * PERMISSION_CODE values.
     */
    fun interface NotificationPermissionResultListener {
        fun onRequestPermissionResult(permissionResultCode: Int)
    }
}
