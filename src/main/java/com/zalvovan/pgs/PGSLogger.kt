/*
 * Sends PGS log output through a private Logger subclass. Errors and warnings are forwarded in
 * full only when the device currently has a network transport; otherwise they shrink to a debug
 * line that holds only the error code. Debug and info calls go straight through with no network
 * check. The inner logger overrides makeDefaultContext to build its context map from the session
 * and configuration singletons each time it is called.
 */
package com.zalvovan.pgs

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

object PGSLogger {
    /**
     * One name serves as both the logger tag and the kit name in LogContext.
     */
    private const val KIT_NAME = "GooglePlus"
    private const val LOGGER_TAG = KIT_NAME

    /**
     * String codes meant for the errorCode argument of e() and w().
     */
    const val ERROR_GET_CURRENT_PLAYER_ID = "PGS_ERROR_GET_CURRENT_PLAYER_ID_ERROR"
    const val ERROR_GET_RECALL_SESSION_ID = "PGS_GET_RECALL_SESSION_ID_ERROR"
    const val ERROR_GET_RECALL_PLAYER_ID = "PGS_RECALL_PLAYER_ID_ERROR"
    const val ERROR_REQUEST_SERVER_SIDE_ACCESS = "PGS_ERROR_REQUEST_SERVER_SIDE_ACCESS_ERROR"

    const val WARNING_UPDATE_PLAYER_ID = "PGS_UPDATE_PLAYER_ID_WARNING"

    /**
     * log error
     *
     * @param message error message
     * @param errorCode error code
     * @param extra extra data
     */
    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        // The network check runs on every call; when offline, the message and extra are dropped
        // and only the code survives in the debug line.
        with (BaseLogger) {
            if (isNetworkConnected) e(message, errorCode, extra)
            else d("[Network disconnection] $errorCode")
        }
    }

    /**
     * log warning
     *
     * @param message warning message
     * @param errorCode error code
     * @param extra extra data
     */
    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        with (BaseLogger) {
            if (isNetworkConnected) w(message, errorCode, extra)
            else d("[Network disconnection] $errorCode")
        }
    }

    /**
     * log debug
     *
     * @param message debug message
     */
    @JvmStatic
    fun d(message: String) {
        // Debug and info skip the network check entirely.
        BaseLogger.d(message)
    }

    /**
     * log info
     *
     * @param message info message
     */
    @JvmStatic
    fun i(message: String) {
        BaseLogger.i(message)
    }

    private object BaseLogger : Logger(LOGGER_TAG, LogContext(KIT_NAME, "4.10.0.1.1")) {
        /**
         * Recomputed on every read, with no caching. It is false when there is no application
         * context, when no transport matches, or when any exception is thrown while querying.
         */
        val isNetworkConnected: Boolean
            @SuppressLint("MissingPermission")
            get() {

                var isConnected = false
                ActivityManager.getInstance().applicationContext?.let { context ->
                    try {
                        val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val networkCapabilities: NetworkCapabilities? =
                            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        // Null when there is no active network, which leaves isConnected false.
                        if (networkCapabilities != null) {
                            val nc: IntArray = intArrayOf(
                                NetworkCapabilities.TRANSPORT_CELLULAR,
                                NetworkCapabilities.TRANSPORT_WIFI,
                                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                                NetworkCapabilities.TRANSPORT_ETHERNET,
                                NetworkCapabilities.TRANSPORT_VPN
                            )
                            // Stops at the first transport present; for example, a Wi-Fi-only
                            // network sets true on the second entry. Only transport presence is
                            // tested, not whether the internet is reachable.
                            for (n in nc.indices) {
                                if (!networkCapabilities.hasTransport(nc[n])) {
                                    continue
                                }
                                isConnected = true
                                break
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                }
                return isConnected
            }

        override fun makeDefaultContext(): HashMap<String, Any?> {
            val sessionImpl = SessionImpl.getInstance()
            val configurationImpl = ConfigurationImpl.getInstance()
            // Maps "dev" to "cp-dev" and "real" to "prod", and passes any other zone through
            // unchanged; a null zone becomes "". For example, "stage" stays "stage".
            var pgsZone = configurationImpl.zone?.let { zone ->
                when (zone) {
                    "dev" -> "cp-dev"
                    "real" -> "prod"
                    else -> zone
                }
            } ?: ""
            // The map is rebuilt on each call, so it reflects the current session values. Values
            // such as playerID may be null, and every key goes through LogConst.contextKey.
            return hashMapOf(
                LogConst.contextKey("playerId") to sessionImpl.playerID,
                LogConst.contextKey("worldId") to sessionImpl.world,
                LogConst.contextKey("region") to sessionImpl.region,
                LogConst.contextKey("zone") to pgsZone,
                LogConst.contextKey("language") to configurationImpl.language,
                LogConst.contextKey("joinedCountryCode") to sessionImpl.joinedCountryCode,
                LogConst.contextKey("countryCode") to sessionImpl.countryCode,
                LogConst.contextKey("gameCode") to configurationImpl.gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }
    }
}
