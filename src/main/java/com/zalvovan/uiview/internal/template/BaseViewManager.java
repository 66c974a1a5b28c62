package com.zalvovan.uiview.internal.template;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

/** The views of a web view: its layout and the parts the controller drives. */
public abstract class BaseViewManager {
    /** The root view, inflated once. */
    public abstract View inflate();

    /**
     * The controller uses this without a null check, so every layout must have one.
     */
    public abstract WebView getWebView();

    public abstract ViewGroup getDimmedLayout();

    public abstract TextView getTitleText();

    public abstract ViewGroup getTitleBar();

    public abstract Button getCloseButton();

    public abstract ViewGroup getErrorLayout();

    public abstract ProgressBar getProgressBar();

    public BaseCutoutManager getCutoutManager() {
        // Null by default; the controller then skips cutout handling.
        return null;
    }

    /** Binds the views that only this layout has, by name. */
    public void initCustomViews(Map<String, View> customViews) {
    }

    public void onKeyboardVisibilityChanged(boolean isKeyboardShowing) {
    }

    public void onOrientationChanged(int orientation) {
    }
}
