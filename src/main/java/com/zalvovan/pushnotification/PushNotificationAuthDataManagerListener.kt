/*
 * Reacts to changes in stored auth data and keeps push registration in step with them, using the
 * application context. A game token change may report a new version, re-registers push if
 * registration is allowed, and refreshes custom notification channels while the shared flag on
 * PushNotification is still false. A world ID change either re-registers or, when the world is
 * cleared, sends a "D" registration for the previous world. The token and world checks exclude
 * each other. The player ID check runs independently. No branch acts when the application context
 * is null.
 */
package com.zalvovan.pushnotification

import android.content.Context

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager

/**
 * Invoked with the set of changed keys; new values are read from changedMap and old values from
 * previousMap.
 */
internal object PushNotificationAuthDataManagerListener : ((Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
    override fun invoke(keys: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) {
        ActivityManager.getInstance().applicationContext.let {
            // If one change carries both gameToken and worldID, only this branch runs; it
            // re-registers anyway, so the world change is still covered.
            if (keys.contains("gameToken")) {
                PushNotificationLogger.d("GAME_TOKEN Changed")

                if (it != null) {
                    if (PushNotification.isNewVersion(it)) {
                        val gameCode = ConfigurationImpl.getInstance().gameCode
                        if (gameCode != null) {
                            PushNotificationLog.sendNewVersion("PushNotification", "4.10.0.1.1", gameCode)
                        }
                    }

                    if (PushNotification.checkRegisterPush(it)) {
                        PushNotification.registerForRemoteNotificationInternal(it)
                    }

                    // The flag is set right after the update, so later token changes skip the
                    // channel refresh for as long as the flag stays true.
                    if (!PushNotification.isUpdateCustomChannels) {
                        NotificationChannelManager.updateCustomChannels(it)
                        PushNotification.isUpdateCustomChannels = true
                    }
                }
            } else if (keys.contains("worldID")) {
                PushNotificationLogger.d("WORLD_ID Changed")

                if (it != null) {
                    if (PushNotification.checkRegisterPush(it)) {
                        // The safe cast yields null both when the key is absent and when the value
                        // is not a String, and both cases count as the world being removed.
                        if (changedMap["worldID"] as? String? == null) {
                            PushNotificationLogger.d("WORLD REMOVED")

                            // unregister the push registration of the previous world
                            (previousMap["worldID"] as? String)?.let { world ->
                                PushNotification.registerForRemoteNotificationInternal(it, "D", world)
                            }
                        } else {
                            PushNotificationLogger.d("WORLD CHANGED")

                            PushNotification.registerForRemoteNotificationInternal(it)
                        }
                    }
                }
            }

            // This is a separate if rather than part of the else chain, so a player change is
            // handled even alongside a token or world change.
            if (keys.contains("playerID")) {
                PushNotificationLogger.d("PLAYER_ID Changed")

                if (it != null) {
                    // Missing values compare as "". For example, a change from "p1" to null
                    // differs and clears the saved character name, while a change from null to ""
                    // does not.
                    if ((previousMap["playerID"] ?: "") != (changedMap["playerID"] ?: "")) {
                        PushNotification.getPushDM(it).savePushCharacterName("")
                    }
                }
            }
        }
    }
}
