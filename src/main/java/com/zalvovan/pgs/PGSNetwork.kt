/*
 * Calls the recall endpoints on a gateway: getToken sends a GET keyed by the session's device key,
 * and setToken sends a POST for a given player id. Each method takes its path from a session URL
 * override, or from a built-in template when the override is empty. It then substitutes the one
 * placeholder, joins the path onto the gateway base via makeUrl, adds JSON and identification
 * headers, and runs a NetworkHelper. The outcome reaches the caller only through the listener.
 */
package com.zalvovan.pgs

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

class PGSNetwork {
    companion object {
        private const val TAG = "PGSNetwork"

        private const val PATH_GET_TOKEN = "/mobileauth/v2/players/google/recall/deviceKey/{deviceKey}"
        private const val PATH_SET_TOKEN = "/mobileauth/v2/players/google/recall/{playerId}"
    }

    fun getToken(recallSessionId: String, listener: (result: Result, body: JSONObject) -> Unit) {
        val sessionImpl = SessionImpl.getInstance()
        // TextUtils.isEmpty treats both null and "" as missing and falls back to the template.
        var tokenUrl = sessionImpl.getUrl("pgsGetTokenPath")
        if (TextUtils.isEmpty(tokenUrl)) {
            tokenUrl = PATH_GET_TOKEN
        }

        // Only {deviceKey} is replaced, so an override without that placeholder is used as
        // written.
        tokenUrl = tokenUrl.replace("{deviceKey}", sessionImpl.deviceKey)
        val serverURL = makeUrl(tokenUrl)
        Log.e(TAG, "getToken URL : $serverURL")
        val helper = NetworkHelper(serverURL, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers = HashMap<String, String>()
        val contentTypeApplicationJSON = "application/json"
        headers["Content-Type"] = contentTypeApplicationJSON
        headers["Accept"] = contentTypeApplicationJSON
        headers["GameCode"] = ConfigurationImpl.getInstance().gameCode
        // The caller's recall session id travels as a header, not in the URL.
        headers["RecallSessionId"] = recallSessionId
        helper.addHeaders(headers)
        // The 10-second timeout is set only here; setToken keeps NetworkHelper's default.
        helper.timeoutSecond = 10
        helper.execute(listener)
    }

    fun setToken(recallSessionId: String, playerId: String, pgsPlayerId: String, listener: (result: Result, body: JSONObject) -> Unit) {
        var tokenUrl = SessionImpl.getInstance().getUrl("pgsSetTokenPath")
        if (TextUtils.isEmpty(tokenUrl)) {
            tokenUrl = PATH_SET_TOKEN
        }

        tokenUrl = tokenUrl.replace("{playerId}", playerId)
        val serverURL = makeUrl(tokenUrl)
        Log.e(TAG, "setToken URL : $serverURL")
        val helper = NetworkHelper(serverURL, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        val headers = HashMap<String, String>()
        val contentTypeApplicationJSON = "application/json"
        headers["Content-Type"] = contentTypeApplicationJSON
        headers["Accept"] = contentTypeApplicationJSON
        headers["GameCode"] = ConfigurationImpl.getInstance().gameCode
        headers["RecallSessionId"] = recallSessionId

        // The googleUserId header is omitted entirely when pgsPlayerId is null or empty.
        if (!TextUtils.isEmpty(pgsPlayerId)) {
            headers["googleUserId"] = pgsPlayerId
        }

        helper.addHeaders(headers)
        helper.execute(listener)
    }

    private fun makeUrl(path: String): String {
        // Prefers the session's "gatewayUrl_pgs" and otherwise uses the platform default gateway.
        val gatewayUrl = SessionImpl.getInstance().getUrl("gatewayUrl_pgs").let {
            if (TextUtils.isEmpty(it)) {
                PlatformDetails.getGatewayUrl()
            } else {
                it
            }
        }

        val builder = Uri.parse(gatewayUrl).buildUpon()
        // Placeholders are substituted before splitting, so a "/" inside deviceKey or playerId
        // becomes an extra path segment. appendPath percent-encodes other reserved characters in
        // each segment.
        for (name in path.split("/")) {
            builder.appendPath(name)
        }
        return builder.build().toString()
    }
}
