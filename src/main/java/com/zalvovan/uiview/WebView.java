/*
 * Builds a one-shot request to show some Contents in the SDK web view. An optional config and
 * listener are collected through chained calls, and show() hands all three to a WebViewController.
 * If the session exists but is not yet initialized, show() first queues itself behind session
 * initialization.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewController;

/** Opens a page in the SDK's web view: WebView.contents(...).config(...).listener(...).show(). */
public class WebView {
    private final Contents contents;
    private WebViewConfig config;
    private OnWebViewEventListener listener;
    /**
     * Set on the first deferral, so the next show() goes straight through instead of queueing
     * again.
     */
    private boolean waited;

    private WebView(Contents contents) {
        this.contents = contents;
    }

    public static WebView contents(Contents contents) {
        return new WebView(contents);
    }

    /** Any page, by its URL. */
    public static WebView contents(final String url) {
        return new WebView(new Contents() {
            private final Global global = new SimpleGlobal(0, "url");

            @Override
            public Global getGlobal() {
                return global;
            }

            @Override
            public URLResult onLoadUrl(Context context) {
                // A null or empty URL opens nothing: it returns an empty URL paired with the
                // empty-URL failure result.
                return url == null || url.isEmpty()
                        ? new URLResult("", new WebViewResult(WebViewResult.RESULT_CODE_EMPTY_URL, WebViewResult.getErrorMessage(WebViewResult.RESULT_CODE_EMPTY_URL), null))
                        : new URLResult(url, null);
            }
        });
    }

    public WebView config(WebViewConfig config) {
        this.config = config;
        return this;
    }

    public WebView listener(OnWebViewEventListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shown once the session has its constants (the pages' URLs); if they can't be had, it fails. */
    public void show() {
        SessionImpl session = SessionImpl.getInstance();
        // Deferral happens at most once. When the session runs its queue, waited is already true,
        // so show proceeds even if the status never reached INITIALIZED.
        if (!waited && session.isCreated() && session.getStatus().compare(SessionStatus.INITIALIZED) < 0) {
            waited = true;
            session.getQueue().add(this::show);
            session.initialize();
            return;
        }
        Log.APICalled("void WebView.show()", contents.getGlobal().getContentsName());
        final Activity activity = ActivityManager.getInstance().getActivity();
        final WebViewController controller = new WebViewController(activity, contents, config, listener);
        // With no current activity, the controller is shown on the calling thread; otherwise the
        // call moves to the activity's UI thread.
        if (activity == null) controller.show();
        else activity.runOnUiThread(controller::show);
    }
}
