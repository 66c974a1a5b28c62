package com.zalvovan.auth

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/** The auth server's channel calls. */
object ChannelNetwork {
    /** Binds the channel account that authData proves to the player (mobileauth/v2/players/{playerID}/channels/{channel}). */
    fun setChannel(
        url: String,
        gameCode: String,
        playerId: String,
        deviceKey: String,
        gameToken: String,
        channelNo: Int,
        targetPlayerIdOrClientId: String,
        macAddressOrNmDeviceKey: String,
        headersOrAuthData: Map<String, String>,
        listener: (Result, JSONObject) -> Unit
    ) {
        // playerId goes only in the path and gameToken only in a header. Neither goes in the body.
        val body = JSONObject()
            .put("gameCode", gameCode)
            .put("deviceKey", deviceKey)
            .put("targetPlayerID", targetPlayerIdOrClientId)
            .put("macAddress", macAddressOrNmDeviceKey)
            .put("authData", JSONObject(headersOrAuthData))
        // The path takes channelNo, the channel's number, not its name.
        NetworkHelper("$url/mobileauth/v2/players/$playerId/channels/$channelNo", "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
            .apply { addHeader("gameToken", gameToken) }
            .execute(body) { result, json -> listener(result, json) }
    }

    /** The player that a channel account is bound to ("" when none), in the answer's playerID. */
    fun getPlayerByChannelID(url: String, gameCode: String, channelNo: Int, channelId: String, listener: (Result, JSONObject) -> Unit) {
        // gameCode and channelID travel as the request parameters.
        NetworkHelper("$url/mobileauth/v2/channels/$channelNo/players", "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
            .execute(mapOf("gameCode" to gameCode, "channelID" to channelId)) { result, json -> listener(result, json) }
    }
}
