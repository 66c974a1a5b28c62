/*
 * Builds log maps for the Play Games plug-in and sends them through LogImpl.sendPlatformLog: one
 * record of player statistics and one record of the plug-in name and version. The two records are
 * sent with different first arguments, PGS and SDK_VERSION.
 */
package com.zalvovan.pgs

import com.google.android.gms.games.stats.PlayerStats
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl

class PGSLog {
    companion object {
        private const val PGS = 1000
        private const val SDK_VERSION = 6

        /**
         * Copies six PlayerStats fields plus the configured game code into the map.
         */
        fun playerStats(stats: PlayerStats) {
            val logData = hashMapOf<String, Any?>()

            logData["gameCode"] = ConfigurationImpl.getInstance().gameCode
            logData["AverageSessionLength"] = stats.averageSessionLength
            logData["DaysSinceLastPlayed"] = stats.daysSinceLastPlayed
            logData["NumberOfPurchases"] = stats.numberOfPurchases
            logData["NumberOfSessions"] = stats.numberOfSessions
            logData["SessionPercentile"] = stats.sessionPercentile
            logData["SpendPercentile"] = stats.spendPercentile

            LogImpl.getInstance().sendPlatformLog(
                PGS,
                1,
                logData
            )
        }


        /**
         * Called from validateParams only when the saved plug-in version has changed.
         */
        fun sendNewVersion(kitName: String,  version: String, gameCode: String) {
            val logData = hashMapOf<String, Any?>()

            logData["kitName"] = kitName
            logData["version"] = version
            logData["gameCode"] = gameCode

            LogImpl.getInstance().sendPlatformLog(
                SDK_VERSION,
                1,
                logData
            )
        }
    }
}
