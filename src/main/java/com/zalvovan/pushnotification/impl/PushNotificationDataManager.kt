/*
 * Wraps three private SharedPreferences files behind typed getters and setters for push settings,
 * registration data, the stored version and the notification ID. Every setter writes with apply(),
 * so the value is visible to later reads in this process at once while the disk write finishes in
 * the background. Getters supply defaults when a key is missing. loadPushAllowFlag is the only
 * getter that also writes: it moves a value from a per-player key to the global key.
 */
package com.zalvovan.pushnotification.impl

import android.content.Context
import android.content.SharedPreferences

class PushNotificationDataManager(context: Context) {
    /**
     * Holds most keys; the version and notification ID each live in their own file, below.
     */
    private val preference: SharedPreferences
    private val versionPreference: SharedPreferences
    private val notificationPreference: SharedPreferences

    init {
        preference = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
        versionPreference = context.getSharedPreferences("ZalvovanS.PN", Context.MODE_PRIVATE)
        notificationPreference = context.getSharedPreferences("NotificationID", Context.MODE_PRIVATE)
    }

    /**
     * Defaults to true when never set, unlike the foreground flags below, which default to false.
     */
    fun autoEnabled(): Boolean {
        return preference.getBoolean("autoEnabled", true)
    }

    fun setAutoEnabled(autoEnabled: Boolean) {
        preference.edit().putBoolean("autoEnabled", autoEnabled).apply()
    }

    fun callRegister(): Boolean {
        return preference.getBoolean("callRegister", false)
    }

    fun setCallRegister(callRegister: Boolean) {
        preference.edit().putBoolean("callRegister", callRegister).apply()
    }

    fun enabledForegroundNoticeNotification(): Boolean {
        return preference.getBoolean("enabledForegroundNoticeNotification", false)
    }

    fun setEnabledForegroundNoticeNotification(enable: Boolean) {
        preference.edit().putBoolean("enabledForegroundNoticeNotification", enable).apply()
    }

    fun enabledForegroundGameNotification(): Boolean {
        return preference.getBoolean("enabledForegroundGameNotification", false)
    }

    fun setEnabledForegroundGameNotification(enable: Boolean) {
        preference.edit().putBoolean("enabledForegroundGameNotification", enable).apply()
    }

    fun enabledForegroundLocalNotification(): Boolean {
        return preference.getBoolean("enabledForegroundLocalNotification", false)
    }

    fun setEnabledForegroundLocalNotification(enable: Boolean) {
        preference.edit().putBoolean("enabledForegroundLocalNotification", enable).apply()
    }

    fun loadPushInfo(): String? {
        return preference.getString("pushInfo", null)
    }

    fun savePushInfo(pushInfo: String) {
        preference.edit().putString("pushInfo", pushInfo).apply()
    }

    fun loadRegistrationId(): String? {
        return preference.getString("gcmRegistrationId", null)
    }

    /**
     * Passing null to putString removes the key, so a later loadRegistrationId returns null.
     */
    fun saveRegistrationId(registrationId: String?) {
        preference.edit().putString("gcmRegistrationId", registrationId).apply()
    }

    /**
     * -1 marks "not stored", so a flag saved as -1 reads as missing. Example: the global key is
     * absent and "pushAllowFlag_p7" holds 2. The method copies 2 to the global key and returns 2,
     * and later calls return 2 whatever playerID is passed. If neither key is set, defaultValue is
     * returned but not saved.
     */
    fun loadPushAllowFlag(playerID: String, defaultValue: Int): Int {
        var flag = preference.getInt("pushAllowFlag", -1)
        if (flag == -1) {
            // backward compatibility with the player-scoped key
            val pushAllowFlagWithPlayerId = preference.getInt("pushAllowFlag_$playerID", -1)
            if (pushAllowFlagWithPlayerId != -1) {
                preference.edit().putInt("pushAllowFlag", pushAllowFlagWithPlayerId).apply()
                return pushAllowFlagWithPlayerId
            }

            flag = defaultValue
        }

        return flag
    }

    fun getLanguage(): String? {
        return preference.getString("language", null)
    }

    fun setLanguage(language: String) {
        preference.edit().putString("language", language).apply()
    }

    fun savePushAllowFlag(pushAllowFlag: Int) {
        preference.edit().putInt("pushAllowFlag", pushAllowFlag).apply()
    }

    fun setVersion(version: String?) {
        versionPreference.edit().putString("ZalvovanS.PNVersion", version).apply()
    }

    /**
     * Returns "1.0.0.4000" when nothing is stored, including after setVersion(null), which removes
     * the key. The null branch covers the nullable return type of getString.
     */
    fun getVersion(): String {
        return versionPreference.getString("ZalvovanS.PNVersion", "1.0.0.4000").let {
            if (it == null) "1.0.0.4000"
            else it
        }
    }

    /**
     * Starts at 0 on a fresh install. Nothing here increments the value; callers read it and then
     * store the next ID themselves through setNextNotificationID.
     */
    fun getNotificationID(): Int {
        return notificationPreference.getInt("notificationId", 0)
    }

    fun setNextNotificationID(notificationID: Int) {
        notificationPreference.edit().putInt("notificationId", notificationID).apply()
    }

    fun saveCustomChannelIdList(set: Set<String>) {
        preference.edit().putStringSet("customChannelIdList", set).apply()
    }

    fun loadCustomChannelIdList(): Set<String> {
        // The non-null default makes the !! pass when the key is missing, giving an empty set.
        return preference.getStringSet("customChannelIdList", emptySet())!!
    }

    fun saveRemoteCustomSettings(customSettingSJsonArrayStr: String) {
        preference.edit().putString("remoteCustomSettings", customSettingSJsonArrayStr).apply()
    }

    /**
     * Missing settings read as an empty string rather than null, so callers cannot tell "never
     * saved" from a saved empty string.
     */
    fun loadRemoteCustomSettings(): String {
        return preference.getString("remoteCustomSettings", "") ?: ""
    }

    fun saveLastRemoteSettingUpdateTime(lastUpdateTime: Long) {
        preference.edit().putLong("lastRemoteSettingUpdateTime", lastUpdateTime).apply()
    }

    /**
     * 0 is returned until a time has been saved.
     */
    fun loadLastRemoteSettingUpdateTime(): Long {
        return preference.getLong("lastRemoteSettingUpdateTime",0)
    }

    fun savePushCharacterName(pushCharacterName: String) {
        preference.edit().putString("pushCharacterName", pushCharacterName).apply()
    }

    fun loadPushCharacterName(): String {
        return preference.getString("pushCharacterName", "") ?: ""
    }
}
