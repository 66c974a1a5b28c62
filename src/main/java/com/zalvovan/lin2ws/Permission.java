/*
 * Bridges native game code to Android runtime permissions. Each entry point first fetches the
 * current GameActivity into the shared ms_activity field, then posts a Runnable to the UI thread.
 * Results come back asynchronously through one of the native On* callbacks instead of as return
 * values. Requests that actually prompt the user use REQUEST_CODE, so their answer arrives through
 * the activity's permission-result callback. CheckAllGranted reduces a grant array of that kind to
 * one boolean.
 */
package com.zalvovan.lin2ws;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;

public class Permission {
    /**
     * Every entry point overwrites this before it posts work, so a Runnable reads whichever
     * activity the latest call stored.
     */
    private static GameActivity ms_activity = null;
    public final static int REQUEST_CODE = 6000;

    public static void Request(Context context) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is built empty here, so its size is zero, the else branch runs and
                // OnResult(true) is reported without any prompt.
                ArrayList<String> permissions = new ArrayList<String>();

                Log.e("NEO", "Permission.Request, " + permissions.toString());

                if (permissions.size() > 0) {
                    String[] list = permissions.toArray(new String[permissions.size()]);
                    ActivityCompat.requestPermissions(ms_activity, list, REQUEST_CODE);
                } else {
                    OnResult(true);
                }
            }
        });
    }

    public static void Request(Context context, String applyPermission) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only a permission that is not yet granted is requested; an already granted one
                // sends OnResult(true) at once and shows no dialog.
                if (ActivityCompat.checkSelfPermission(ms_activity, applyPermission)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] list = { applyPermission };
                    ActivityCompat.requestPermissions(ms_activity, list, REQUEST_CODE);
                } else
                    OnResult(true);
            }
        });
    }

    public static void IsAboveMarshmallow() {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                OnIsAboveMarshmallow(true);
            }
        });
    }

    public static void IsPermissionGranted(String checkPermission) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1),
                // and only the former maps to true.
                int result = ActivityCompat.checkSelfPermission(ms_activity, checkPermission);
                OnIsPermissionGranted(result == PackageManager.PERMISSION_GRANTED);
            }
        });
    }

    public static void ShouldShowRequestPermissionRationale(String checkPermission) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean result = ActivityCompat.shouldShowRequestPermissionRationale(ms_activity, checkPermission);
                OnShouldShowRequestPermissionRationale(result);
            }
        });
    }

    /**
     * Returns false at the first entry that is not PERMISSION_GRANTED, so for {0, -1} it stops at
     * index 1; an empty array yields true.
     */
    public static boolean CheckAllGranted(int[] grantResults) {
        for (int idx = 0; idx < grantResults.length; idx++) {
            if (grantResults[idx] != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static native void OnResult(boolean result);
    public static native void OnIsAboveMarshmallow(boolean result);
    public static native void OnIsPermissionGranted(boolean result);
    public static native void OnShouldShowRequestPermissionRationale(boolean result);
}
