/*
 * Supplies a Logger with a fixed "PushNotification" log context. Its makeDefaultContext builds a
 * new map on each call, reading player, world, region, country and language from the session and
 * configuration singletons, plus the device's Android ID, so each map reflects the state at the
 * time of the call.
 */
package com.zalvovan.pushnotification.impl

import com.zalvovan.Configuration
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

open class BasePushNotificationLogger(tag: String? = null) :
    Logger(
        tag,
        LogContext(
            name = "PushNotification",
            version = "4.10.0.1.1"
        )
    ) {

    override fun makeDefaultContext() = hashMapOf(
        LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
        LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
        LogConst.contextKey("region") to SessionImpl.getInstance().region,
        LogConst.contextKey("zone") to Configuration.getZone().let {
            // Only "dev" and "real" are renamed, in any letter case: "REAL" becomes "prod" and
            // "Dev" becomes "cp-dev". Any other zone string passes through unchanged.
            when {
                it.equals("dev", ignoreCase = true) -> "cp-dev"
                it.equals("real",  ignoreCase = true) -> "prod"
                else -> it
            }
        },
        LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
        LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
        LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
        LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
        LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext),
    )

}
