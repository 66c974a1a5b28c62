/*
 * Stand-in for Unreal Engine's GameActivity (the engine's host Activity, which loads the native
 * game): the launcher. It keeps the running instance and forwards its lifecycle to the SDK, as
 * the engine's Java side does.
 */
package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvovan.Session;

public class GameActivity extends Activity {
    private static GameActivity instance;
    /** True while the game runs. */
    public static boolean AppRunned;

    public static GameActivity Get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppRunned = true;
        Session.onCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session session = Session.getInstance();
        if (session != null) session.onResume();
    }

    @Override
    protected void onPause() {
        Session session = Session.getInstance();
        if (session != null) session.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Session session = Session.getInstance();
        if (session != null) session.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Session session = Session.getInstance();
        if (session != null) session.onDestroy();
        AppRunned = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Session.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getInstance();
        if (session != null) session.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Session session = Session.getInstance();
        if (session != null) session.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Session session = Session.getInstance();
        if (session != null) session.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
