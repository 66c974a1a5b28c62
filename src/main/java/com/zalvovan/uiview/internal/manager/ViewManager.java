/*
 * Finds the web view's parts in an inflated layout for WebViewController. inflate creates the root
 * and keeps it, and every getter then looks its view up under that root by id. A getter returns
 * null before inflation or when the layout lacks that id. A subclass can inflate another layout
 * through inflate(int) and override only the getters whose ids differ.
 */
package com.zalvovan.uiview.internal.manager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.webview.R;

/** The SDK's web view layout (nm_webview); a contents with a layout of its own overrides the lookups. */
public class ViewManager extends BaseViewManager {
    protected final WebViewController controller;
    protected final WebViewConfig.Value config;
    private View root;

    public ViewManager(WebViewController controller, WebViewConfig.Value config) {
        this.controller = controller;
        this.config = config;
    }

    public WebViewController getController() {
        return controller;
    }

    public Activity getActivity() {
        return controller.getActivity();
    }

    public WebViewConfig.Value getConfig() {
        return config;
    }

    @Override
    public View inflate() {
        return inflate(R.layout.nm_webview);
    }

    protected View inflate(int layoutId) {
        // With no parent, the root's own layout parameters are not applied here; the caller
        // attaches the view later, as WebViewController does with its dialog.
        root = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        return root;
    }

    public View getRoot() {
        return root;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        // The cast is unchecked: a view of another type fails with ClassCastException where the
        // caller stores it.
        return root == null ? null : (T) root.findViewById(id);
    }

    @Override
    public WebView getWebView() {
        return findViewById(R.id.nm_webview_webview);
    }

    @Override
    public ViewGroup getDimmedLayout() {
        return findViewById(R.id.nm_webview_dimmed_area);
    }

    @Override
    public TextView getTitleText() {
        return findViewById(R.id.nm_webview_title);
    }

    @Override
    public ViewGroup getTitleBar() {
        return findViewById(R.id.nm_webview_titlebar);
    }

    @Override
    public Button getCloseButton() {
        return findViewById(R.id.nm_webview_close);
    }

    @Override
    public ViewGroup getErrorLayout() {
        return findViewById(R.id.nm_webview_error_layout);
    }

    @Override
    public ProgressBar getProgressBar() {
        return findViewById(R.id.nm_webview_progressbar);
    }
}
