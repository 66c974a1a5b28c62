package com.zalvovan.log.impl

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

/** The app-open log, once a run; later sessions of the run report their zone instead. */
object AppOpenLogManager {
    private const val APP_OPEN = 2
    @Volatile
    private var sentAppOpenLog = false

    fun isSentAppOpenLog(): Boolean = sentAppOpenLog

    fun sendAppOpenLog() {
        // Set before the send, so isSentAppOpenLog is true from this call on; this object itself
        // never refuses a second send.
        sentAppOpenLog = true
        LogImpl.getInstance().sendPlatformLog(APP_OPEN, 1, hashMapOf<String, Any?>("zone" to Configuration.getZone()))
    }

    fun sendZoneChangedLog() {
        // The same log id 2, with detail 2, carrying the current zone.
        LogImpl.getInstance().sendPlatformLog(APP_OPEN, 2, hashMapOf<String, Any?>("zone" to Configuration.getZone()))
    }
}
