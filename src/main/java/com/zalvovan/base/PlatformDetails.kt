package com.zalvovan.base

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/**
 * The platform's constants (the URLs of every server the kits call, and settings) that the
 * server gives for a game code and zone, with the client's IP and country seen by the server.
 */
object PlatformDetails {
    class Configuration(
        val gameCode: String?,
        val zone: String?,
        val majorVersion: String?,
        val sdkType: com.zalvovan.Configuration.SDKType?
    )

    private val constants = mutableMapOf<String, String>()

    fun get(key: String): String? = synchronized(constants) { constants[key] }

    /**
     * Falls back to serverUrl from nmconfiguration.xml, then to "", until the constants hold
     * gatewayUrl.
     */
    fun getGatewayUrl(): String = get("gatewayUrl") ?: ConfigurationImpl.getInstance().serverUrl ?: ""

    /**
     * Falls back to the general gateway URL when no auth-specific one is loaded.
     */
    fun getGatewayUrlAuth(): String = get("gatewayUrl_auth") ?: getGatewayUrl()

    fun getClientIP(context: Context): String? = get("clientIP")

    fun getCountryCode(context: Context): String? = get("countryCode")

    /** Loads the constants without a session, for services that run with no Activity. */
    fun onlyLoadConstant(context: Context, configuration: Configuration) = loadConstant(context, configuration) { }

    fun loadConstant(context: Context?, configuration: Configuration, listener: (Result) -> Unit) {
        val serverUrl = ConfigurationImpl.getInstance().serverUrl
        if (serverUrl == null) {
            // No request is made, and the listener hears the failure at once.
            listener(Result(196610, "serverUrl is not set in nmconfiguration.xml"))
            return
        }
        val params = mapOf(
            "gameCode" to configuration.gameCode,
            "zone" to configuration.zone,
            "version" to configuration.majorVersion,
            "sdkType" to configuration.sdkType?.name
        )
        NetworkHelper("$serverUrl/constants", "GET", NetworkHelper.CONVERTER_JSON_OBJECT).execute(params) { result, json ->
            val values = json.optJSONObject("constants") ?: JSONObject()
            // A failed load keeps the earlier constants. A successful load overwrites the keys it
            // returns and leaves keys it omits as they were.
            if (result.isSuccess) synchronized(constants) {
                values.keys().forEach { constants[it] = values.getString(it) }
                // An empty or missing clientIP or countryCode keeps the value from an earlier
                // load.
                json.optString("clientIP").takeIf { it.isNotEmpty() }?.let { constants["clientIP"] = it }
                json.optString("countryCode").takeIf { it.isNotEmpty() }?.let { constants["countryCode"] = it }
            }
            listener(result)
        }
    }
}
