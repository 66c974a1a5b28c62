/*
 * Keeps the auth values as strings in one private SharedPreferences file, and set is the only
 * write path. It compares each incoming value with the stored text and writes only the
 * differences. It then calls every registered listener once, with all changed keys together.
 */
package com.zalvovan.auth

import android.content.Context

/**
 * The signed-in player's data (player id, device key, game token, region, world, joined country),
 * kept across launches; listeners hear (changed keys, new values, old values) on each change.
 */
object AuthDataManager {
    const val PLAYER_ID = "playerID"
    const val DEVICE_KEY = "deviceKey"
    const val GAME_TOKEN = "gameToken"
    const val REGION = "region"
    const val WORLD_ID = "worldID"
    const val JOINED_COUNTRY_CODE = "joinedCountryCode"

    private const val PREFERENCES = "nm_auth_data"
    private val listeners = mutableListOf<(Set<String>, Map<String, Any>, Map<String, Any>) -> Unit>()

    fun addListener(listener: (Set<String>, Map<String, Any>, Map<String, Any>) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    /** A null value removes the key. */
    fun set(context: Context, values: Map<String, Any?>) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val changed = mutableSetOf<String>()
        val newValues = mutableMapOf<String, Any>()
        val oldValues = mutableMapOf<String, Any>()
        val editor = preferences.edit()
        for ((key, value) in values) {
            // Values are compared as strings, so setting the number 5 over a stored "5" is no
            // change. A null over an absent key is skipped as well.
            val old = preferences.getString(key, null)
            val new = value?.toString()
            if (old == new) continue
            changed.add(key)
            old?.let { oldValues[key] = it }
            new?.let { newValues[key] = it }
            if (new == null) editor.remove(key) else editor.putString(key, new)
        }
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so a get right after set already sees the new values.
        editor.apply()
        if (changed.isEmpty()) return
        // Listeners run on the calling thread, outside the lock, over a copy of the list.
        // oldValues leaves out keys that had no value, and newValues leaves out keys that were
        // removed.
        synchronized(listeners) { listeners.toList() }.forEach { it(changed, newValues, oldValues) }
    }

    private fun get(context: Context, key: String): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null)

    fun getPlayerID(context: Context): String? = get(context, PLAYER_ID)

    fun getDeviceKey(context: Context): String? = get(context, DEVICE_KEY)

    fun getGameToken(context: Context): String? = get(context, GAME_TOKEN)

    fun getJoinedCountryCode(context: Context): String? = get(context, JOINED_COUNTRY_CODE)

    fun getRegion(context: Context): String? = get(context, REGION)

    fun getWorldID(context: Context): String? = get(context, WORLD_ID)
}
