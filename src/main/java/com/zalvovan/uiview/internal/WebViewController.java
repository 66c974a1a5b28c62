/*
 * Runs one web view page as a full-screen dialog over the game's Activity. show checks the
 * Activity, asks the contents for its URL, builds the views through the contents' view manager,
 * sets up the WebView, shows the dialog and loads the page, reporting OPENED or FAILED to the
 * listener. Page events toggle the progress and error views. close can be reached from the close
 * button, back, or WebViewBroadcast through the shared open list, and it reports CLOSED once with
 * the contents' result.
 */
package com.zalvovan.uiview.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.template.BaseCutoutManager;
import com.zalvovan.uiview.internal.template.BaseViewManager;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.util.CookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One web view: a dialog over the game's Activity that loads a contents' page and reports
 * OPENED, then CLOSED with the contents' result, or FAILED when it can't open.
 */
public class WebViewController extends BaseWebViewController {
    private static final String TAG = "WebView";
    /**
     * Every controller between show and close, shared by all instances and guarded by the class
     * lock.
     */
    private static final List<WebViewController> openControllers = new ArrayList<>();

    private final Activity activity;
    private final Contents contents;
    private final WebViewConfig config;
    private final OnWebViewEventListener listener;
    /**
     * viewManager and dialog stay null until show gets past its checks, so onPageStarted and
     * onPageFinished need show to have run.
     */
    private BaseViewManager viewManager;
    private Dialog dialog;
    /**
     * Makes close run once: the close button, back and a broadcast can each call it, and without
     * this CLOSED would be reported more than once.
     */
    private boolean closed;

    public WebViewController(Activity activity, Contents contents, WebViewConfig config, OnWebViewEventListener listener) {
        this.activity = activity;
        this.contents = contents;
        this.config = config;
        this.listener = listener;
    }

    public static synchronized List<WebViewController> getOpenControllers() {
        // A copy, so a caller may close controllers while iterating it, as WebViewBroadcast does,
        // without changing the list it walks.
        return new ArrayList<>(openControllers);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public BaseViewManager getViewManager() {
        return viewManager;
    }

    public String getContentsName() {
        return contents.getGlobal().getContentsName();
    }

    private void report(WebViewState state, WebViewResult result) {
        Log.d(TAG, getContentsName() + " " + state + " " + result);
        if (listener != null) listener.onEvent(state, result);
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            // A missing or finishing Activity cannot host a dialog, so the contents is never asked
            // for its URL.
            report(WebViewState.FAILED, new WebViewResult(WebViewResult.RESULT_CODE_ACTIVITY_NOT_AVAILABLE,
                    WebViewResult.getErrorMessage(WebViewResult.RESULT_CODE_ACTIVITY_NOT_AVAILABLE), null));
            return;
        }
        Contents.URLResult urlResult = contents.onLoadUrl(activity);
        // A non-null result from the contents means it will not open, and that result is reported
        // as is.
        if (urlResult.getResult() != null) {
            report(WebViewState.FAILED, urlResult.getResult());
            return;
        }
        // Merges the contents' defaults, the caller's config and the contents' forced config.
        WebViewConfig.Value value = new WebViewConfig.Value(contents.getDefaultConfig(), config, contents.getForcedConfig());
        viewManager = contents.getViewManager(this, value);
        // Must come first: ViewManager finds every view under the inflated root and returns null
        // before it exists.
        View root = viewManager.inflate();
        viewManager.initCustomViews(new HashMap<>());
        setVisible(viewManager.getTitleBar(), value.useTitleBar());
        setVisible(viewManager.getProgressBar(), false);
        setVisible(viewManager.getErrorLayout(), false);
        // 0x99000000 is black at alpha 0x99, that is 153 of 255, about 60% opaque.
        if (viewManager.getDimmedLayout() != null && value.useDim()) viewManager.getDimmedLayout().setBackgroundColor(0x99000000);
        if (viewManager.getCloseButton() != null) viewManager.getCloseButton().setOnClickListener(v -> close());

        android.webkit.WebView webView = viewManager.getWebView();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (value.getUserAgent() != null) settings.setUserAgentString(settings.getUserAgentString() + " " + value.getUserAgent());
        webView.setWebViewClient(contents.getWebViewClient(this));
        // Cookies are set before loadUrl so the first request carries them.
        CookieHelper.setZalvovanCookies(activity, SessionImpl.getInstance().getCommonCookies());

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back cancels the dialog, which then closes as the player would, with result 0.
        dialog.setOnCancelListener(d -> close());
        dialog.show();
        BaseCutoutManager cutoutManager = viewManager.getCutoutManager();
        // Runs after show because the window's insets, read by apply, are only available once the
        // window is attached; before that, apply finds none and does nothing.
        if (cutoutManager != null) cutoutManager.apply();
        // Registered before the load so a broadcast during loading can already close it.
        synchronized (WebViewController.class) {
            openControllers.add(this);
        }
        webView.loadUrl(urlResult.getUrl());
        report(WebViewState.OPENED, new WebViewResult(0, "opened", null));
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onPageStarted() {
        setVisible(viewManager.getProgressBar(), true);
    }

    public void onPageFinished(boolean failed) {
        setVisible(viewManager.getProgressBar(), false);
        setVisible(viewManager.getErrorLayout(), failed);
    }

    /** Closes as the player does: result 0. */
    public void close() {
        close(new WebViewResult(0, "closed", null));
    }

    @Override
    public void close(WebViewResult result) {
        if (closed) return;
        closed = true;
        synchronized (WebViewController.class) {
            openControllers.remove(this);
        }
        if (dialog != null) dialog.dismiss();
        // The contents' onClosed decides the result the listener finally gets.
        report(WebViewState.CLOSED, contents.onClosed(activity, this, result));
    }

    @Override
    public void reward() {
        AppEvents.onRewarded();
        report(WebViewState.REWARDED, new WebViewResult(0, "rewarded", null));
    }

    /** The dialog's root, for a look at what it shows. */
    public ViewGroup getRootView() {
        return dialog == null || dialog.getWindow() == null ? null : (ViewGroup) dialog.getWindow().getDecorView();
    }
}
