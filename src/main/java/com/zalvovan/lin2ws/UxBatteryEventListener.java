/*
 * Tracks battery changes for native code. Init registers a receiver on the UI thread. onReceive
 * turns each battery broadcast into a status and a percentage, caches both in the static fields
 * and forwards them through OnBatteryChanged.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class UxBatteryEventListener extends BroadcastReceiver {
    private Context m_context;

    /**
     * These hold the last values seen by onReceive and keep these defaults until the first
     * broadcast arrives.
     */
    public static int ms_status = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public static float ms_ratio = 0.0f;

    private static UxBatteryEventListener ms_listener = null;


    // 생성자
    public UxBatteryEventListener(Context context) {
        m_context = context;
    }

    public void Register() {
        IntentFilter intf = new IntentFilter();
        intf.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Register and Unregister must be paired on the same context held in m_context.
        m_context.registerReceiver(this, intf);
    }

    public void Unregister() {
        m_context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // 현재 잔량
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // 만방전 잔량
            int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // 충전 상태
            ms_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 100);

            // The division is done in integers before widening to float, so level 1 of scale 3
            // gives 33.0, not 33.33, and level 57 of scale 100 gives 57.0.
            ms_ratio = level * 100 / maxLevel;

            OnBatteryChanged(ms_status, ms_ratio);
        }
    }

    public static void Init(final Context context) {
        // Init needs an Activity; any other Context fails this cast.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ms_listener = new UxBatteryEventListener(context);
                ms_listener.Register();
            }
        });
    }

    public static native void OnBatteryChanged(int status, float ratio);
}
