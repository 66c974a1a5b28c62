/* Stand-in for Play Games' RecallAccess (see PlayGames): a recall session. */
package com.google.android.gms.games.recall;

public class RecallAccess {
    private final String sessionId;

    public RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
