/*
 * Stand-in for LG's DisplayManagerHelper (a device: the dual-screen cover display). This device
 * has no cover display: its state is 0 and its id -1; callbacks are kept and never fired.
 */
package com.lge.display;

import android.content.Context;

public class DisplayManagerHelper {
    public abstract static class CoverDisplayCallback {
        public abstract void onCoverDisplayEnabledChangedCallback(int newState);
    }

    public abstract static class SmartCoverCallback {
        public abstract void onTypeChanged(int newType);

        public abstract void onStateChanged(int newState);
    }

    public DisplayManagerHelper(Context context) {
    }

    public void registerSmartCoverCallback(SmartCoverCallback callback) {
    }

    public void registerCoverDisplayEnabledCallback(String packageName, CoverDisplayCallback callback) {
    }

    public int getCoverDisplayState() {
        return 0;
    }

    public int getCoverDisplayId() {
        return -1;
    }
}
