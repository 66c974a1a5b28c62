package com.zalvovan.uiview.internal.template;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Tells a web view about the display cutout: the subclass hears it, and the page's JavaScript
 * function, when the subclass names one, is called with its parameter.
 */
public abstract class BaseCutoutManager {
    private final Activity activity;
    private final android.webkit.WebView webView;
    private final View safeArea;

    public BaseCutoutManager(Activity activity, android.webkit.WebView webView, View safeArea) {
        this.activity = activity;
        this.webView = webView;
        this.safeArea = safeArea;
    }

    public abstract String getJsCutoutFunctionName();

    public abstract String getJsCutoutFunctionParam();

    public abstract void onChangedCutout(DisplayCutout cutout);

    /** Reads the window's cutout and passes it on. */
    public void apply() {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // getRootWindowInsets is null while the decor view is not attached.
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // No cutout: the safe area, subclass and page are left as they were.
        if (cutout == null) return;
        if (safeArea != null) {
            // Pads the safe area by the cutout's safe inset on each side.
            safeArea.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        onChangedCutout(cutout);
        String function = getJsCutoutFunctionName();
        if (webView != null && function != null) {
            String param = getJsCutoutFunctionParam();
            // The param is inserted raw, so it must already be a JavaScript expression, such as a
            // quoted string or JSON.
            webView.evaluateJavascript(function + "(" + (param == null ? "" : param) + ")", null);
        }
    }
}
