/*
 * Adds a context map of session and configuration values to log entries for the email
 * authentication kit, and sends error and warning entries only while a network is available. A
 * private Logger subclass builds that context and checks connectivity. The public static functions
 * send every call through it, so Java callers can use them without an instance.
 */
package com.zalvovan.emailauth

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

object EmailAuthLogger {

    private const val KIT_NAME = "EmailAuth"
    private const val EMAIL_AUTH_TAG = "EmailAuth"

    private object BaseLogger : Logger(
        EMAIL_AUTH_TAG, LogContext(KIT_NAME, "4.10.0.1")
    ) {
        /**
         * Returns true as soon as the active network has any of the five listed transports. A
         * missing application context, missing capabilities or any exception thrown during the
         * query gives false.
         */
        fun isNetworkConnected(): Boolean {
            val context = ActivityManager.getInstance().applicationContext
            context?.runCatching {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                intArrayOf(
                    NetworkCapabilities.TRANSPORT_BLUETOOTH,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_VPN,
                    NetworkCapabilities.TRANSPORT_WIFI
                ).forEach { transport ->
                    networkCapabilities?.let {
                        // This return exits isNetworkConnected itself, because forEach, let and
                        // runCatching are all inline.
                        if (networkCapabilities.hasTransport(transport))
                            return true
                    }
                }
            }
            return false
        }
        override fun makeDefaultContext(): HashMap<String, Any> {
            // Zone names are renamed for the log: "dev" becomes "cp-dev" and "real" becomes
            // "prod". Any other value passes through unchanged, and a null zone becomes an empty
            // string.
            val zone = ConfigurationImpl.getInstance().zone?.let {
                when (it) {
                    "dev" -> "cp-dev"
                    "real" -> "prod"
                    else -> it
                }
            } ?: ""
            // Each call reads the singletons again, so the map holds their values at the time of
            // the call.
            return hashMapOf<String, Any>(
                LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
                LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
                LogConst.contextKey("region") to SessionImpl.getInstance().region,
                LogConst.contextKey("zone") to zone,
                LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
                LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
                LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
                LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
                LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
            )
        }
    }

    @JvmStatic
    fun e(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        // When offline, the message and extra map are dropped and only the error code is written
        // as a debug line, e.g. "[Network disconnection] E100".
        BaseLogger.apply { if (isNetworkConnected()) e(message, errorCode, extra) else d("[Network disconnection] $errorCode") }
    }

    @JvmStatic
    fun w(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        BaseLogger.apply { if (isNetworkConnected()) w(message, errorCode, extra) else d("[Network disconnection] $errorCode") }
    }

    @JvmStatic
    fun d(message: String) = BaseLogger.d(message)

    @JvmStatic
    fun i(message: String) = BaseLogger.i(message)
}
