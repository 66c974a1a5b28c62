package com.zalvovan.storage;

import android.content.Context;

import com.zalvovan.auth.AuthDataManager;

import java.util.Collections;

/** Keeps the session's player id and region across launches, in the auth data that kits listen to. */
public class SessionDataManager {
    /**
     * Each call writes one key through AuthDataManager, so kits that listen to the auth data hear
     * each change on its own.
     */
    public static void setPlayerID(Context context, String playerID) {
        AuthDataManager.INSTANCE.set(context, Collections.singletonMap(AuthDataManager.PLAYER_ID, playerID));
    }

    public static void setRegion(Context context, String region) {
        AuthDataManager.INSTANCE.set(context, Collections.singletonMap(AuthDataManager.REGION, region));
    }
}
