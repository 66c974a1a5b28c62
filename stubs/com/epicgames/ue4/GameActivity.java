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

import com.zalvovan.lin2ws.Permission;
import com.zalvovan.lin2ws.ZalvovanS;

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
        // Only the instance, the flag and the forwarding happen here, while the engine's
        // GameActivity also sets up the engine in onCreate.
        instance = this;
        AppRunned = true;
        ZalvovanS.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZalvovanS.OnResume();
    }

    @Override
    protected void onPause() {
        ZalvovanS.OnPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ZalvovanS.OnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ZalvovanS.OnDestroy();
        AppRunned = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ZalvovanS.OnNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZalvovanS.OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ZalvovanS.OnConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZalvovanS.OnRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Permission.REQUEST_CODE) Permission.OnResult(Permission.CheckAllGranted(grantResults));
    }
}
