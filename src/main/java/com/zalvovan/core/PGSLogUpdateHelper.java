package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.auth.AuthDataManager;

/** After Play Games recalls the device's player, the session takes that player and is initialized anew. */
public class PGSLogUpdateHelper {
    public void onInitialized() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without a context the session keeps its current player but is still marked initialized.
        if (context != null) SessionImpl.getInstance().setPlayerID(AuthDataManager.INSTANCE.getPlayerID(context));
        SessionImpl.getInstance().onInitialized();
    }
}
