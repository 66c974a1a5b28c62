/*
 * Reports connectivity changes to native code. Init registers the nested receiver on the UI
 * thread, and each connectivity broadcast is reduced to one int passed to OnNetworkChanged. That
 * int is either the active network's ConnectivityManager type constant or -1 when no network is
 * usable. The static ms_listener keeps the receiver referenced after Init returns.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UxNetworkEventManager {
    private static UxNetworkEventListener ms_listener = null;

    public static void Init(final Context context) {
        // The context must be an Activity so the registration can be posted to its UI thread.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ms_listener = new UxNetworkEventListener(context);
                ms_listener.Register();
            }
        });
    }

    public static class UxNetworkEventListener extends BroadcastReceiver {
        private Context m_context;

        // 생성자
        public UxNetworkEventListener(Context context) {
            m_context = context;
        }

        public void Register() {
            IntentFilter intf = new IntentFilter();
            intf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            m_context.registerReceiver(this, intf);
        }

        public void Unregister() {
            m_context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A missing extra defaults to false, so in that case the active network is queried
                // instead.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    OnNetworkChanged(-1);
                } else {
                    ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // A null or unavailable active network is also reported as -1, so native code
                    // sees the same value as in the explicit no-connectivity case.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        OnNetworkChanged(networkInfo.getType());
                    } else {
                        OnNetworkChanged(-1);
                    }
                }
            }
        }
    }

    public static native void OnNetworkChanged(int type);
}
