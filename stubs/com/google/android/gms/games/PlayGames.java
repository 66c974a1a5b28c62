/*
 * Stand-in for Play Games Services v2 (a sign-in service): the device's Play Games account, which
 * a run chooses with signInAs (none: sign-in is refused), its server auth codes, stats and recall
 * sessions. Not Google's client.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class PlayGames {
    private static volatile String playerId;

    /** The account the device is signed in to Play Games with; null: none, sign-in is refused. */
    public static void signInAs(String accountPlayerId) {
        playerId = accountPlayerId;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity activity) {
        return new PlayerStatsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    /** The best score of each leaderboard, and the achievements unlocked, on this device's account. */
    public static final java.util.Map<String, Long> scores = new java.util.concurrent.ConcurrentHashMap<>();
    public static final java.util.Set<String> unlocked = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static RecallClient getRecallClient(Activity activity) {
        return new RecallClient();
    }

    private static <T> Task<T> signedIn(T result) {
        return playerId == null ? Task.forException(new ApiException(4, "SIGN_IN_REQUIRED")) : Task.forResult(result);
    }

    public static final class AuthenticationResult {
        private final boolean authenticated;

        AuthenticationResult(boolean authenticated) {
            this.authenticated = authenticated;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }
    }

    public static final class GamesSignInClient {
        public Task<AuthenticationResult> signIn() {
            return Task.forResult(new AuthenticationResult(playerId != null));
        }

        /** A one-time code for the game's server, naming the account. */
        public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
            // This code carries the player id; Google's server auth codes are opaque.
            return signedIn("authcode-" + playerId + "-" + UUID.randomUUID());
        }
    }

    public static final class PlayersClient {
        public Task<String> getCurrentPlayerId() {
            return signedIn(playerId);
        }

        public Task<Player> getCurrentPlayer() {
            return signedIn(new Player(playerId));
        }
    }

    public static final class PlayerStatsClient {
        public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
            // Fixed figures for every account; Play Games loads the player's own.
            return signedIn(new AnnotatedData<>(new PlayerStats(12.5f, 1, 0, 4, 0.5f, 0.0f)));
        }
    }

    public static final class LeaderboardsClient {
        public void submitScore(String leaderboardId, long score) {
            if (playerId != null) scores.merge(leaderboardId, score, Math::max);
        }

        /** The Play Games screen of all leaderboards. */
        public Task<android.content.Intent> getAllLeaderboardsIntent() {
            return signedIn(new android.content.Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
        }
    }

    public static final class AchievementsClient {
        public void unlock(String achievementId) {
            if (playerId != null) unlocked.add(achievementId);
        }

        public Task<android.content.Intent> getAchievementsIntent() {
            return signedIn(new android.content.Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
        }
    }

    public static final class RecallClient {
        public Task<RecallAccess> requestRecallAccess() {
            return signedIn(new RecallAccess("recall-" + playerId));
        }
    }
}
