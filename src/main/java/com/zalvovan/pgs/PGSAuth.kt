/*
 * Signs a player into Google Play Games and reports the outcome through PGSAuthListener callbacks
 * fired from task completion listeners. signIn chains three asynchronous steps, each started only
 * after the previous one succeeds: sign-in, a server-side access request, and a current player id
 * lookup; authenticate runs the first step only. Failures go to onFailed with the task exception's
 * message, or an empty suffix when there is none.
 */
package com.zalvovan.pgs

import android.app.Activity
import com.google.android.gms.games.PlayGames
import com.zalvovan.Log
import com.zalvovan.util.Utils

class PGSAuth {

    interface PGSAuthListener {
        fun onAuthenticated(isAuthenticated: Boolean)
        fun onConnected(playerId: String, pgsAccessToken: String)
        fun onFailed(errorMessage: String)
    }

    companion object {
        private const val TAG = "PGSAuth"
    }

    /**
     * Success arrives only as onConnected with both strings non-empty; a player who is not signed
     * in gets onAuthenticated(false) and nothing else.
     */
    fun signIn(activity: Activity, listener: PGSAuthListener) {
        Log.d(TAG, "PGSAuth: signIn")
        val pgsClientId = Utils.getMetaDataString(activity, "google.client.id")
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener { authenticateTask ->
            if (!authenticateTask.isSuccessful) {
                val message = authenticateTask.exception?.message ?: ""
                listener.onFailed("Authenticate is failed : $message")
            } else {
                // A successful task can still report an unauthenticated player, so this flag is
                // checked apart from isSuccessful.
                val isAuthenticated = authenticateTask.result.isAuthenticated
                if (isAuthenticated) {
                    // The false argument means no forced refresh token. A successful task yielding
                    // "" still counts as failure, giving "Getting pgsAccessToken is failed : "
                    // because no exception is set on a successful task.
                    PlayGames.getGamesSignInClient(activity)
                        .requestServerSideAccess(pgsClientId, false)
                        .addOnCompleteListener { accessTokenTask ->
                            if (accessTokenTask.isSuccessful && (accessTokenTask.result ?: "").isNotEmpty()) {
                                // Requested only once the access string is in hand, so onConnected
                                // delivers both values together.
                                PlayGames.getPlayersClient(activity).currentPlayerId
                                    .addOnCompleteListener { playerIdTask ->
                                        if (playerIdTask.isSuccessful && (playerIdTask.result ?: "").isNotEmpty()) {
                                            val pgsAccessToken = accessTokenTask.result
                                            val playerId = playerIdTask.result
                                            listener.onConnected(playerId, pgsAccessToken)
                                        } else {
                                            val message = playerIdTask.exception?.message ?: ""
                                            val errorMessage = "Getting pgsPlayerId is failed : $message"
                                            listener.onFailed(errorMessage)
                                            // Failures after authentication are also logged
                                            // through PGSLogger, with a separate code for each
                                            // step.
                                            PGSLogger.e("[signIn] - $errorMessage", "PGS_ERROR_GET_CURRENT_PLAYER_ID_ERROR")
                                        }
                                    }
                            } else {
                                val message = accessTokenTask.exception?.message ?: ""
                                val errorMessage = "Getting pgsAccessToken is failed : $message"
                                listener.onFailed(errorMessage)
                                PGSLogger.e("[signIn] - $errorMessage", "PGS_ERROR_REQUEST_SERVER_SIDE_ACCESS_ERROR")
                            }
                        }
                } else {
                    listener.onAuthenticated(false)
                }
            }
        }
    }

    /**
     * Stops after sign-in, passing its isAuthenticated flag straight to the listener without
     * requesting an access string or player id.
     */
    fun authenticate(activity: Activity, listener: PGSAuthListener) {
        Log.d(TAG, "PGSAuth: authenticate")
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener { authenticateTask ->
            if (!authenticateTask.isSuccessful) {
                val message = authenticateTask.exception?.message ?: ""
                listener.onFailed("Authenticate is failed : $message")
            } else {
                listener.onAuthenticated(authenticateTask.result.isAuthenticated)
            }
        }
    }
}
