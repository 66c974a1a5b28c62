/*
 * Builds event maps and sends them as platform logs for push events, version reports and API call
 * tracing. The object's init block runs once, on first access, and loads plugin classes, the XML
 * configuration and platform constants, but only when an application context already exists. Each
 * push event goes through makeLogDesc with a different eventType and is sent under LOG_ID and
 * LOG_DETAIL_ID. printAPICalledLog and printAPIResultLog trace API calls: the first logs a call
 * and returns its header, and the second logs a result under a header passed to it.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.util.Log

import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl

object PushNotificationLog {
    private val tag = "PushNotificationLog"
    private const val LOG_ID = 401
    private const val LOG_DETAIL_ID = 1
    private const val SDK_VERSION = 6

    /**
     * If the application context is still null on first access, this setup is skipped and is not
     * retried, because an object's init block runs only once.
     */
    init {
        val applicationContext: Context? = ActivityManager.getInstance().applicationContext
        if (applicationContext != null) {
            com.zalvovan.core.ClassLoader.getInstance().loadOnlyPluginClass(applicationContext)
            ConfigurationImpl.getInstance().initWithXml()
            val configuration = PlatformDetails.Configuration(
                Configuration.getGameCode(),
                Configuration.getZone(),
                Configuration.getMajorVersion(),
                Configuration.getSDKType()
            )
            PlatformDetails.onlyLoadConstant(applicationContext, configuration)
        }
    }

    /**
     * Unlike the push events, this report is sent with SDK_VERSION as its first ID and uses its
     * own keys instead of makeLogDesc.
     */
    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val values = HashMap<String, Any>()
        values["kitName"] = kitName
        values["version"] = version
        values["gameCode"] = gameCode

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, values)
    }

    /**
     * Optional fields are left out rather than stored as null. For example, with abTest null the
     * map has no "value" key, and with instanceId null there is no "instanceId" key.
     */
    private fun makeLogDesc(gameCode: String, eventType: String, instanceId: String? = null, value: Int? = null): HashMap<String, Any> {
        val values = HashMap<String, Any>()
        values["GameCode"] = gameCode
        values["serviceGroupCode"] = "Push"
        values["serviceCode"] = "PushKit"
        values["eventType"] = eventType
        instanceId?.let { values["instanceId"] = it }
        value?.let { values["value"] = it }
        return values
    }

    /**
     * Sends no instanceId or value, since the event is about the device rather than one push.
     */
    fun updatePush(gameCode: String) {
        val values = makeLogDesc(gameCode, "UPDATE_DEVICE")

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }

    /**
     * In this method and the five event methods below, pushId becomes "instanceId" and abTest
     * becomes "value".
     */
    fun receiveSilentPush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receiveSilentPush")

        val values = makeLogDesc(gameCode, "RECEIVED_SILENT", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }

    fun receivePush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receivePush")

        val values = makeLogDesc(gameCode, "RECEIVED", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "clickNotification")

        val values = makeLogDesc(gameCode, "CLICK", pushId, abTest);

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }

    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "dismissNotification")

        val values = makeLogDesc(gameCode, "DISMISS", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }

    fun disable(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "disable")

        val values = makeLogDesc(gameCode, "PUSH_OFF", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }

    fun foreground(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "foreground")

        val values = makeLogDesc(gameCode, "RECEIVED_RUN", pushId, abTest)

        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, values)
    }


    /** Logs an API's answer under the header that printAPICalledLog returned. */
    fun printAPIResultLog(requestId: String, vararg results: Any?) {
        // joinToString separates the results with ", " and prints null elements as "null".
        com.zalvovan.Log.APICallback(requestId, results.joinToString())
    }

    /**
     * Takes index 3 of the current thread's stack trace as the calling method's name. With fewer
     * than four frames it uses "unknownMethod".
     */
    fun printAPICalledLog(returnType: String, vararg params: Any?): String {

        val stack = Thread.currentThread().stackTrace
        val methodName = if (stack?.size ?: 0 >= 4) {
            stack[3].methodName
        } else {
            "unknownMethod"
        }
        val logHeader = "$returnType $methodName"

        // With no params the body is null, so only the header is logged.
        val logBody = if (params.isEmpty()) {
            null
        } else {
            val buff = java.lang.StringBuilder("Parameters")
            for (param in params) {
                // A Pair whose first element is a String prints as "name : value"; any other param
                // prints as "SimpleClassName : value". Example: params ("id" to 3, 5) give
                // "Parameters\nid : 3\nInteger : 5". A null param prints as "null : null".
                if (param is Pair<*, *> && param.first is String) {
                    buff.append("\n" + param.first + " : " + param.second)
                } else {
                    buff.append("\n" + param?.javaClass?.simpleName + " : " + param)
                }
            }
            val buffString = buff.toString()
            buffString
        }
        com.zalvovan.Log.APICalled(logHeader, logBody)

        // The header is built only from the return type and method name, so two calls from the
        // same method return equal strings.
        return logHeader
    }
}
