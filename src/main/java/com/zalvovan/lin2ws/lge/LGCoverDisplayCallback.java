/*
 * Relays cover display state changes to LGDualDisplayManager as a connected or disconnected flag,
 * and logs each handled state.
 */
package com.zalvovan.lin2ws.lge;

import android.util.Log;

import com.lge.display.DisplayManagerHelper;

public class LGCoverDisplayCallback extends DisplayManagerHelper.CoverDisplayCallback {

    @Override
    public void onCoverDisplayEnabledChangedCallback(int newState) {
        // Only states 3, 2 and 1 are handled; any other value skips the switch without a call or a
        // log.
        switch(newState){
            case 3 :

                LGDualDisplayManager.OnLGDualDisplayConnection(true);
                Log.e("onCoverDisplayEnabledChangedCallback", "---------------------STATE_ENABLED : ");

                break;
            case 2 :

                LGDualDisplayManager.OnLGDualDisplayConnection(false);
                Log.e("onCoverDisplayEnabledChangedCallback", "---------------------STATE_DISABLED : ");

                break;
            case 1 :
                // State 1 reports disconnection, just as state 2 does.
                LGDualDisplayManager.OnLGDualDisplayConnection(false);
                Log.e("onCoverDisplayEnabledChangedCallback", "---------------------STATE_UNMOUNT : ");
                break;
        }
    }
}
