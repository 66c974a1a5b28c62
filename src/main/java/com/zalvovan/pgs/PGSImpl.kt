/*
 * Bridges the host SDK's channel interface to Google Play Games Services v2 sign-in. Every sign-in
 * flavour runs through doSignIn. It first calls validateParams, which checks the SDK, the activity
 * and the manifest meta-data and may send a version log. It then hands off to PGSAuth and turns
 * that listener's callbacks into a SignInCallback carrying a Result, player ID and access token.
 * signIn and autoSignIn save the player ID through ChannelDataManager, and signIn also saves the
 * token. setChannel later reads both back to build the auth payload for the gateway. One shared
 * instance from getInstance owns the lazily created PGSAuth; the lifecycle hooks do nothing.
 */
package com.zalvovan.pgs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import com.google.android.gms.games.PlayGames
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.storage.ChannelDataManager
import com.zalvovan.util.Utils
import org.json.JSONObject

class PGSImpl : IChannel {
    companion object {
        private const val LOG_CHANNEL_NAME = "PGS"
        const val CHANNEL_NAME = "GooglePlus"
        private const val CHANNEL_CODE = "5"
        private const val PGS_PACKAGE_NAME = "com.google.android.gms.games.PlayGames"
        private const val TAG = "PGSImpl"
        private const val VERSION = "4.10.0.1.1"
        private const val GOOGLE_CLIENT_ID = "google.client.id"
        private const val GOOGLE_CLIENT_SECRET = "google.client.secret"

        /**
         * Shared instance created on the first getInstance call; the second null check inside
         * synchronized stops two racing threads from each building one.
         */
        private var sInstance: PGSImpl? = null

        @JvmStatic
        fun getInstance(): PGSImpl =
            sInstance ?: synchronized(this) {
                sInstance ?: PGSImpl().also {
                    sInstance = it
                }
            }
    }

    /**
     * Runs once per constructed instance, so with getInstance it logs the plug-in version once per
     * process.
     */
    init {
        Log.i(TAG, "[Plug-in Version] $LOG_CHANNEL_NAME : $VERSION")
    }

    /**
     * Built on first use by doSignIn, so constructing PGSImpl does not touch the Play Games SDK;
     * the same PGSAuth serves every later sign-in.
     */
    private val mPGSAuth: PGSAuth by lazy { PGSAuth() }

    /**
     * AUTHENTICATE is routed to PGSAuth.authenticate and the other two to PGSAuth.signIn.
     * AUTO_SIGN_IN additionally rejects a player ID that differs from the stored one.
     */
    enum class SignInType {
        AUTHENTICATE, SIGN_IN, AUTO_SIGN_IN
    }

    /**
     * Only the Result reaches the caller; the player ID and token from a successful sign-in are
     * discarded and nothing is saved.
     */
    fun authenticate(listener: (Result) -> Unit) {
        doSignIn(SignInType.AUTHENTICATE, object : SignInCallback {
            override fun onSignIn(result: Result, playerId: String, accessToken: String) {
                listener(result)
            }
        })
    }

    override fun getName() = CHANNEL_NAME

    override fun getCode() = CHANNEL_CODE

    override fun getIdKey() = "googleKey"

    override fun initialize() {
    }

    /**
     * Returns false on the first missing piece: the SDK class is checked first, then the Play
     * services version meta-data, where a value of 0 counts as absent.
     */
    override fun checkConfiguration(): Boolean {
        if (!existPGSSDK()) {
            com.zalvovan.Log.w(TAG, "Play Games Services v2 SDK is NOT included")
            return false
        }

        val version = Utils.getMetaDataInteger(getContext(), "com.google.android.gms.version")
        com.zalvovan.Log.v(TAG, "com.google.android.gms.version : $version")
        if (version == 0) {
            com.zalvovan.Log.e(
                TAG,
                "com.google.android.gms.version not found\n" +
                        "please check your AndroidManifest.xml\n" +
                        "<meta-data\n" +
                        "android:name=\"com.google.android.gms.version\"\n" +
                        "android:value=\"@integer/google_play_services_version\"/>\n"
            )
            return false
        }

        return true
    }

    /**
     * Prints nothing when the SDK class or the games version meta-data is missing.
     */
    override fun print() {
        if (!existPGSSDK()) return

        val version =
            Utils.getMetaDataString(getContext(), "com.google.android.gms.games.version")
        if (version != null) {
            Log.i(TAG, "GooglePlayGames v2 SDK version : $version")
        }
    }

    override fun provideOption(): Boolean {
        return true
    }

    override fun provideCancelOption(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    /**
     * The ID and token are saved before the player-info request, so a later setChannel can read
     * them back. On success the listener is handed to ChannelManager instead of being called here.
     */
    override fun signIn(connectToChannelListener: Session.ConnectToChannelListener) {
        doSignIn(SignInType.SIGN_IN, object : SignInCallback {
            override fun onSignIn(result: Result, playerId: String, accessToken: String) {
                (getActivity()?.let { activity ->
                    if (result.isSuccess) {
                        ChannelDataManager.setConnectedChannelID(
                            activity,
                            getName(),
                            playerId
                        )
                        ChannelDataManager.setChannelToken(
                            activity,
                            getName(),
                            accessToken
                        )

                        ChannelManager.getInstance().requestPlayerInfoByChannelID(
                            getName(),
                            playerId,
                            connectToChannelListener
                        )
                        checkPlayerStats()
                    } else {
                        connectToChannelListener.onConnect(
                            result,
                            arrayListOf()
                        )
                    }
                }) ?: connectToChannelListener.onConnect(
                    Result(
                        196610,
                        "Activity is null"
                    ), arrayListOf()
                )
            }
        })
    }

    /**
     * Unlike signIn, the listener is called on both success and failure, and only the player ID is
     * saved, not the token.
     */
    override fun autoSignIn(channelSignInListener: Session.ChannelSignInListener) {
        com.zalvovan.Log.v(TAG, "PlayGamesServices-autoSignIn")
        doSignIn(SignInType.AUTO_SIGN_IN, object : SignInCallback {
            override fun onSignIn(result: Result, playerId: String, accessToken: String) {
                (getActivity()?.let { activity ->
                    if (result.isSuccess) {
                        com.zalvovan.Log.d(TAG, "PGS, autoSignIn is succeed")
                        ChannelDataManager.setConnectedChannelID(
                            activity,
                            getName(),
                            playerId
                        )
                        checkPlayerStats()
                    } else {
                        com.zalvovan.Log.d(TAG, "PGS, autoSignIn is failed")
                    }
                    channelSignInListener.onChannelSignIn(
                        result,
                        getName()
                    )
                }) ?: channelSignInListener.onChannelSignIn(
                    Result(
                        196610,
                        "Activity is null"
                    ), getName()
                )
            }
        })
    }

    /**
     * A validation failure is reported as is, and the stored ID and token are left untouched.
     * Otherwise both are cleared before Success is reported.
     */
    override fun signOut(disconnectFromChannelListener: Session.DisconnectFromChannelListener?) {
        validateParams()?.let { result ->
            disconnectFromChannelListener?.onDisconnect(result)
            return
        }
        ChannelDataManager.setConnectedChannelID(
            getContext(),
            getName(),
            null
        )
        ChannelDataManager.setChannelToken(getContext(), getName(), null)
        disconnectFromChannelListener?.onDisconnect(Result(0, "Success"))
    }

    /**
     * Reads the ID and token that signIn saved; a missing token is sent as an empty string. If no
     * application context is available, only an error is logged and the listener is not called.
     */
    override fun setChannel(
        playerId: String,
        targetPlayerID: String,
        gameToken: String,
        connectToChannelListener: Session.ConnectToChannelListener
    ) {
        getContext()?.let { context ->
            val pgsToken = ChannelDataManager.getChannelToken(context, getName())
            val userId = ChannelDataManager.getConnectedChannelID(context, getName())

            val authData = hashMapOf<String, String>().also {
                it["googleAuthCode"] = pgsToken ?: ""
                it["googleUserId"] = userId
                it["googleClientId"] = getClientId(context)
                it["googleClientSercret"] = getClientSecret(context)
                it["googleAppId"] = getAppId(context)
            }

            val deviceKey = SessionImpl.getInstance().deviceKey
            // CHANNEL_CODE "5" becomes the channel number 5.
            val channelNo = getCode().toInt()
            val macAddress = Utils.getAndroidID(context)
            val url = PlatformDetails.getGatewayUrlAuth()
            val gameId = getGameCode()

            ChannelNetwork.setChannel(
                url,
                gameId,
                playerId,
                deviceKey,
                gameToken,
                channelNo,
                targetPlayerID,
                macAddress,
                authData
            ) { result: Result, jsonObject: JSONObject ->
                var updateResult = result
                val code = updateResult.code
                // A response without errorCode yields -1, which takes the error branch below.
                val errorCode: Int = jsonObject.optInt("errorCode", -1)
                val errorMessage = jsonObject.optString("errorMessage", "")
                // Only codes 0 and 65538 are remapped; any other code passes through unchanged.
                // For example, code 0 with errorCode 0 becomes Success, and code 65538 with
                // errorCode 0 keeps the original result. Code 0 with errorCode missing (-1)
                // becomes 65538 with the message "errorCode: -1, resultCode: 0".
                if (code == 0 || code == 65538) {
                    updateResult = when (errorCode) {
                        0 -> {
                            if (code == 0) {
                                Result(
                                    0,
                                    "Success"
                                )
                            } else {
                                result
                            }
                        } else -> {
                            Result(
                                65538,
                                "Zalvovan Auth Server errorCode: $errorCode, resultCode: $code, resultMessage: $errorMessage"
                            )
                        }
                    }
                }
                connectToChannelListener.onConnect(updateResult, arrayListOf())
            }

        } ?: run {
            com.zalvovan.Log.e("PGSImpl", "context is null")
        }
    }

    /**
     * Returns null when sign-in may proceed, otherwise the first failing Result. The version log
     * runs only after every check passes, so it never fires for a misconfigured app.
     */
    private fun validateParams(): Result? {
        if (!existPGSSDK()) {
            return Result(196611, "Play Games Services v2 SDK is NOT included")
        }

        val activity = getActivity() ?: run {
            return Result(196610, "Activity is null, Please call Session.createSession()")
        }

        val isClientIdEmpty = getClientId(activity).isEmpty()
        val isClientSecretEmpty = getClientSecret(activity).isEmpty()
        val isAppIdEmpty = getAppId(activity).isEmpty()

        // All three values are checked before returning, so the message lists every missing
        // meta-data entry at once rather than only the first.
        if (isClientIdEmpty || isClientSecretEmpty || isAppIdEmpty) {
            val builder = StringBuilder().append("please check your AndroidManifest.xml\n")
            if (isClientIdEmpty) {
                builder.append("clientID not found\n\n")
                    .append("<meta-data\n")
                    .append("    android:name=\"google.client.id\"\n")
                    .append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n")
            }

            if (isClientSecretEmpty) {
                builder.append("clientSecret not found\n\n")
                    .append("<meta-data\n")
                    .append("    android:name=\"google.client.secret\"\n")
                    .append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n")
            }

            if (isAppIdEmpty) {
                builder.append("appID not found\n\n")
                    .append("<meta-data\n")
                    .append("    android:name=\"com.google.android.gms.games.APP_ID\"\n")
                    .append("    android:value=\"@string/gms_app_id\" />\n")
            }
            com.zalvovan.Log.e(TAG, builder.toString())
            return Result("NETMARBLES_DOMAIN", 65538, builder.toString())
        }

        // isNewVersion also saves VERSION, so this log goes out once per plug-in version change,
        // not on every sign-in.
        if (isNewVersion(activity)) {
            PGSLog.sendNewVersion(LOG_CHANNEL_NAME, VERSION, getGameCode())
        }

        return null
    }

    /**
     * The let branch returns from doSignIn, so the run block executes only when validateParams
     * returned null. That null result implies getActivity() had an activity at that check, which
     * the later activity!! relies on.
     */
    private fun doSignIn(signInType: SignInType, signInCallback: SignInCallback) {
        validateParams()?.let { result ->
            signInCallback.onSignIn(result)
            return
        } ?: run {
            val activity = getActivity()
            val listener = object : PGSAuth.PGSAuthListener {
                override fun onAuthenticated(isAuthenticated: Boolean) {
                    if (isAuthenticated) {
                        signInCallback.onSignIn(Result(0, "Success"))
                    } else {
                        signInCallback.onSignIn(Result(196609, "PGS is NOT Authenticated"))
                    }
                }

                // The stored ID is compared against the new playerId, so any mismatch fails with
                // the extra -301101 code and no player ID or token is delivered.
                override fun onConnected(playerId: String, pgsAccessToken: String) {
                    // Auto sign-in only accepts the player who was connected before
                    if (signInType == SignInType.AUTO_SIGN_IN
                        && ChannelDataManager.getConnectedChannelID(activity, getName()) != playerId
                    ) {
                        signInCallback.onSignIn(
                            Result(
                                65537,
                                -301101,
                                "${getName()} channel user id is not matched"
                            )
                        )
                        return
                    }
                    signInCallback.onSignIn(Result(0, "Success"), playerId, pgsAccessToken)
                }

                // PGSAuth's error text is passed through unchanged under code 65538.
                override fun onFailed(errorMessage: String) {
                    signInCallback.onSignIn(Result(65538, errorMessage))
                }
            }
            if (signInType == SignInType.AUTHENTICATE) {
                mPGSAuth.authenticate(activity!!, listener)
            } else {
                mPGSAuth.signIn(activity!!, listener)
            }
        }
    }

    /**
     * Loads stats through the Play Games client with forceReload false, so cached data may be
     * used. A successful task with a null result logs the exception; an unsuccessful task produces
     * no log.
     */
    private fun checkPlayerStats() {
        getActivity()?.let { activity->
            val playerStatsClient = PlayGames.getPlayerStatsClient(activity)
            playerStatsClient.loadPlayerStats(false).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.let { data ->
                        data.get()?.let { stats ->
                            com.zalvovan.Log.d(TAG, "Player stats loaded: ${stats.daysSinceLastPlayed}")
                            // These thresholds only add debug log lines; the stats are sent
                            // through PGSLog either way.
                            if (stats.daysSinceLastPlayed > 7) {
                                com.zalvovan.Log.d(TAG,"It's been longer than a week")
                            }
                            if (stats.numberOfSessions > 1000) {
                                com.zalvovan.Log.d(TAG,"Veteran player")
                            }
                            PGSLog.playerStats(stats)
                        } ?: com.zalvovan.Log.d(TAG,"stats is null")
                    } ?: com.zalvovan.Log.d(TAG,"Failed to fetch Stats Data status: ${task.exception}")
                }
            }
        }
    }

    /**
     * Compares the saved version with VERSION. On first run or after an upgrade they differ, so
     * VERSION is saved and true is returned, and every later call returns false.
     */
    private fun isNewVersion(context: Context): Boolean {
        if (PGSDataManager.getVersion(context) != VERSION) {
            PGSDataManager.setVersion(context, VERSION)
            return true
        }
        return false
    }
    /**
     * Failure paths pass only a Result, so playerId and accessToken default to empty strings
     * there.
     */
    interface SignInCallback {
        fun onSignIn(result: Result, playerId: String = "", accessToken: String = "")
    }

    private fun getContext() : Context? {
        return ActivityManager.getInstance().applicationContext
    }

    private fun getActivity(): Activity? {
        return ActivityManager.getInstance().activity
    }

    /**
     * Detects the SDK by looking up the PlayGames class name, so it works without referencing the
     * class directly.
     */
    private fun existPGSSDK(): Boolean {
        return Utils.containsClass(PGS_PACKAGE_NAME)
    }

    private fun getGameCode(): String {
        return ConfigurationImpl.getInstance().gameCode
    }

    /**
     * Missing meta-data becomes an empty string, which is what validateParams tests with isEmpty.
     */
    private fun getClientId(context: Context) = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID) ?: ""
    private fun getClientSecret(context: Context) = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET) ?: ""
    private fun getAppId(context: Context) = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID") ?: ""

}
