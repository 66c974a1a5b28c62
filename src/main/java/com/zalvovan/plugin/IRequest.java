package com.zalvovan.plugin;

import android.content.Intent;

/** A kit that follows the session: the core tells it each stage and each Activity event. */
public interface IRequest {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    /** 1 world set, 2 world removed, 3 player changed, 4 session reset, 5 channel changed. */
    void onUpdatedSession(int type);

    /**
     * These mirror the host Activity's callbacks, with the same arguments.
     */
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(android.content.res.Configuration newConfig);
}
