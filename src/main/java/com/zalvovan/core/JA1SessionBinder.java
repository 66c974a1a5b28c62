/*
 * Moves the session to a new player ID. The ID is stored in both SessionImpl and
 * SessionDataManager, then channels are reset and the game token, cipher keys, player, region and
 * world are cleared. onInitialized runs last, so it sees the cleared state.
 */
package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.storage.SessionDataManager;

public class JA1SessionBinder {
    public static void resetSession(Context context, String playerID) {
        SessionImpl.getInstance().setPlayerID(playerID);
        SessionDataManager.setPlayerID(context, playerID);

        ChannelManager.getInstance().resetChannel();

        SessionImpl.getInstance().setGameToken(null);
        SessionImpl.getInstance().setCipherKeyList(null);
        SessionImpl.getInstance().setPlayer(null);
        SessionDataManager.setRegion(context, null);
        SessionImpl.getInstance().setRegion(null);
        SessionImpl.getInstance().setWorld(null);

        SessionImpl.getInstance().onInitialized();
    }
}
