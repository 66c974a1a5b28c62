/*
 * Finds the UI plug-in for a location through ClassLoader and forwards both the location and the
 * listener to it.
 */
package com.zalvovan;

import com.zalvovan.core.ClassLoader;
import com.zalvovan.plugin.IUIView;

/** Opens the UI plug-in whose location range holds a location. */
public class UIView {
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }

    public static void show(int location, UIViewListener listener) {
        Log.APICalled("void UIView.show()", "location: " + location);
        IUIView view = ClassLoader.getInstance().getUIView(location);
        // When no plug-in covers the location, the listener hears only onFailed, and a null
        // listener is skipped.
        if (view == null) {
            Log.w("UIView", "No UI plug-in holds location " + location);
            if (listener != null) listener.onFailed();
            return;
        }
        view.show(location, listener);
    }
}
