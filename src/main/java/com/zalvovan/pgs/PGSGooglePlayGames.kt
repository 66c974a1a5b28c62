/*
 * Links the app's stored player ID with the Google Play Games Recall service. On a device with no
 * stored device key, recallPlayerId asks Recall for a player ID already linked to the Play Games
 * account, checks that it is 32 hex digits, stores it through AuthDataManager and reports it to
 * the caller. In the other direction, a listener registered on AuthDataManager pushes the player
 * ID back to Recall when it changes, together with the current Play Games player ID. Both
 * directions first obtain a Recall session ID from getRecallSessionId. Two flags are shared
 * between the paths: lockUpdatePlayerId mutes the listener during a recall, and isUpdatePlayerId
 * records whether a push or recall has succeeded.
 */
package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.PGSLogUpdateHelper
import java.util.regex.Pattern

object PGSGooglePlayGames {
    internal val TAG = "PGSGooglePlayGames"
    /**
     * Set true after a successful push or recall, and reset when playerID and deviceKey change
     * together; while it is false, any change event that does not touch playerID retries the push
     * with the stored ID.
     */
    internal var isUpdatePlayerId = false
    /**
     * Held true for the whole recall so that storing the recalled ID through AuthDataManager.set
     * does not push that same ID straight back to Recall.
     */
    internal var lockUpdatePlayerId = false

    /**
     * Receives the changed keys, the new properties and the previous properties from
     * AuthDataManager, and decides whether the player ID must be sent to Recall.
     */
    private val authDataManagerListener: (Set<String>, Map<String, Any>, Map<String, Any>) -> Unit = {changeKeys, updateProperties, previousProperties ->
        if (!lockUpdatePlayerId) {
            val activity = ActivityManager.getInstance().activity
            if (activity != null) {
                if (changeKeys.contains("playerID")) {
                    // A missing previous value becomes "", so the first non-empty ID always counts
                    // as a change.
                    val oldPlayerId = previousProperties["playerID"] ?: ""
                    val playerId = updateProperties["playerID"] ?: ""
                    // A new value that is not a String, or is empty, is ignored.
                    if (playerId is String && playerId.isNotEmpty()) {
                        if (oldPlayerId != playerId) {
                            // When deviceKey changes to a new non-empty value in the same update,
                            // nothing is pushed. The flag is cleared instead, so the next change
                            // event without playerID pushes the stored ID.
                            if (changeKeys.contains("deviceKey")) {
                                val oldDeviceKey = previousProperties["deviceKey"] ?: ""
                                val deviceKey = updateProperties["deviceKey"] ?: ""
                                if (deviceKey is String && deviceKey.isNotEmpty() && oldDeviceKey != deviceKey) {
                                    isUpdatePlayerId = false
                                } else {
                                    updatePlayerIdToRecall(activity, playerId)
                                }
                            }
                            else {
                                updatePlayerIdToRecall(activity, playerId)
                            }
                        }
                        else {
                            //do nothing
                        }
                    }
                }
                else {
                    // Any other change retries the push with the stored ID until one push has
                    // succeeded.
                    if (!isUpdatePlayerId) {
                        val playerId = AuthDataManager.getPlayerID(activity)
                        if (!playerId.isNullOrEmpty()) {
                            updatePlayerIdToRecall(activity, playerId)
                        }
                    }
                }
            }
            else {
                //activity is null
            }
        }
        else {
            //lockUpdatePlayerId is true
        }
    }

    /**
     * The listener is only registered when the configuration enables Google Play Games. Without
     * it, no automatic pushes happen.
     */
    init {
        if(PGSConfiguration.useGooglePlayGames()) {
            AuthDataManager.addListener(authDataManagerListener)
        }
    }

    /**
     * Each branch calls the listener once. The ID it passes is empty unless a valid ID was
     * recalled.
     */
    fun recallPlayerId(listener: (Result, String) -> Unit) {
        if (!PGSConfiguration.useGooglePlayGames()) {
            listener(
                Result(
                    65538,
                    196610,
                    "useGooglePlayGames in nmconfiguration.xml is false"
                ), ""
            )
            return
        }

        val activity = ActivityManager.getInstance().activity
        if (activity != null) {
            val deviceKey = AuthDataManager.getDeviceKey(activity)
            // An empty or missing device key is taken as the first launch after installation. Only
            // then is Recall asked.
            if (deviceKey.isNullOrEmpty()) {
                Log.d(TAG, "First launch after installation on this device")

                // Set before the asynchronous call, and cleared at the end of its callback in
                // every branch.
                lockUpdatePlayerId = true
                getPlayerIdFromRecall(activity) { result, playerId ->
                    if (result.isSuccess && playerId.isNotEmpty()) {
                        // A non-empty ID that is not 32 hex digits is rejected with an error
                        // result and a logged error, and it is not stored.
                        if (isValidUUID(playerId)) {
                            val playerIdMap = hashMapOf<String, Any>()
                            playerIdMap["playerID"] = playerId
                            AuthDataManager.set(activity, playerIdMap)
                            PGSLogUpdateHelper().onInitialized()

                            // Marks the ID as already in sync with Recall, so later change events
                            // do not push it again.
                            isUpdatePlayerId = true
                            Log.d(TAG, "Getting playerId from recall API is success : $playerId")
                            listener(result, playerId)
                        } else {
                            val message = "PlayerId getting from recall API is invalid UUID : $playerId"
                            Log.d(TAG, message)

                            val errorResult = Result(
                                "NETMARBLES_DOMAIN",
                                196610,
                                message
                            )
                            listener(errorResult, "")
                            PGSLogger.e("[recallPlayerId] - $errorResult", "PGS_RECALL_PLAYER_ID_ERROR")
                        }
                    } else {
                        Log.d(TAG, "Getting playerId from recall API is failed : $result")
                        listener(result, "")
                    }
                    lockUpdatePlayerId = false
                }
            } else {
                Log.d(TAG, "NOT first launch after installation on this device")
                // On later launches Recall is not asked. The caller gets this result with an empty
                // ID.
                listener(Result(0, "NOT first launch after installation on this device"), "")
            }
        } else {
            Log.d(TAG, "createSession() is NOT called")
            listener(
                Result(
                    65538,
                    196610,
                    "createSession() is NOT called"
                ), ""
            )
        }
    }

    /**
     * Returns true only when the package manager reports this exact system feature name.
     */
    fun isRunOnGooglePlayGames(activity: Activity): Boolean {
        return activity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
    }

    /**
     * Chains a session ID into PGSNetwork.getToken and takes resultData.playerId from the
     * response. The network result is passed on unchanged, so the caller checks both the result
     * and the ID.
     */
    private fun getPlayerIdFromRecall(activity: Activity, callback: (Result, String) -> Unit) {
        Log.d(TAG, "getPlayerIdFromRecall")

        getRecallSessionId(activity) { sessionIdResult, sessionId ->
            if (sessionIdResult.isSuccess) {
                val network = PGSNetwork()
                network.getToken(sessionId) { res, json ->
                    Log.d(TAG, "getPlayerIdFromRecall : $res / $json")

                    val errorMessage = json.optString("errorMessage")
                    val errorCode = json.optInt("errorCode")
                    val resultData = json.optJSONObject("resultData")
                    // With no resultData object the ID is "". When playerId is absent, optString
                    // gives "".
                    val pid = if (resultData != null) {
                        val recallPlayerId = resultData.optString("playerId")
                        PGSLogger.d("[getPlayerIdFromRecall] - success : $recallPlayerId")
                        recallPlayerId
                    } else {
                        ""
                    }

                    callback(res, pid)
                }
            } else {
                // A session failure is passed through with an empty ID, and the network is never
                // called.
                callback(sessionIdResult, "")
            }
        }
    }

    /**
     * Sends the app player ID to Recall along with the current Play Games player ID. Only a
     * successful setToken marks the ID as updated, so a failure leaves the listener free to retry.
     */
    internal fun updatePlayerIdToRecall(activity: Activity, playerId: String) {
        Log.d(TAG, "updatePlayerIdToRecall : $playerId")

        getRecallSessionId(activity) { sessionIdResult, sessionId ->
            if (sessionIdResult.isSuccess) {
                PlayGames.getPlayersClient(activity).currentPlayer.addOnCompleteListener {
                    var currentPlayerId = ""
                    // If the current player cannot be read, the push still goes ahead with an
                    // empty current player ID.
                    if (it.isSuccessful) {
                        currentPlayerId = it.result.playerId
                    }

                    val network = PGSNetwork()
                    network.setToken(sessionId, playerId, currentPlayerId) { res, json ->
                        Log.d(TAG, "updatePlayerIdToRecall : $res / $json")

                        if (res.isSuccess) {
                            Log.d(TAG, "Updating player id to recall is success : $playerId")
                            isUpdatePlayerId = true
                        } else {
                            PGSLogger.w("[updatePlayerIdToRecall] - $res", "PGS_UPDATE_PLAYER_ID_WARNING")
                            Log.d(TAG, "Updating player id to recall is failed : $res")
                        }
                    }
                }
            } else {
                // do nothing
            }
        }
    }

    /**
     * Turns the Recall access task into a Result and a session ID. The session ID is "" on
     * failure.
     */
    private fun getRecallSessionId(activity: Activity, callback: (Result, String) -> Unit) {
        val recallAccessTask = PlayGames.getRecallClient(activity).requestRecallAccess()
        recallAccessTask.addOnCompleteListener { task ->
            var result = Result(
                0,
                "Success"
            )

            // On success the result stays the preset one with code 0.
            val sessionId = if (task.isSuccessful) {
                val recallAccess = task.result
                val id = recallAccess.sessionId
                Log.d(TAG, "Getting recall session id is success : $id")
                id
            } else {
                val exception = task.exception
                val message: String
                val googleErrorCode: Int
                if (exception != null) {
                    message = exception.message ?: ""
                    // Only ApiException carries a status code. Other exceptions, or none at all,
                    // fall back to 65537.
                    googleErrorCode = if (exception is ApiException) {
                        exception.statusCode
                    } else {
                        65537
                    }
                } else {
                    message = ""
                    googleErrorCode = 65537
                }

                // Status 17 gets its own result and is not logged. Any other status, for example
                // 8, gives Result("GOOGLE_DOMAIN", 65537, 8, message) and is logged as an error.
                if (googleErrorCode == 17) {
                    result = Result("GOOGLE_DOMAIN", 196609, googleErrorCode, "PGS is NOT Authenticated")
                } else {
                    val errorCode = 65537
                    result = Result("GOOGLE_DOMAIN", errorCode, googleErrorCode, message)
                    PGSLogger.e("[getRecallSessionId] - $result", "PGS_GET_RECALL_SESSION_ID_ERROR")
                }
                ""
            }

            callback(result, sessionId)
        }
    }

    /**
     * Requires exactly 32 hex characters in either case, anchored at both ends.
     * "0123456789abcdef0123456789ABCDEF" passes, while the 36-character hyphenated UUID form
     * fails.
     */
    internal fun isValidUUID(uuid: String): Boolean {
        val pattern = "^[0-9a-fA-F]{32}$"
        val patternMatches = Pattern.compile(pattern).matcher(uuid).find()
        return patternMatches
    }
}
