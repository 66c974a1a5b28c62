package com.zalvovan.uiview.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.UIView;
import com.zalvovan.uiview.CouponViewConfiguration;
import com.zalvovan.webview.R;

/**
 * A page of the game's server in a dialog over the game (the SDK's web view layout). The game's
 * own links (nm&lt;gameCode&gt;://...) go to the SDK's deep-link router, the reward link
 * (app.event.manager/purchase) reaches the listener; the close button closes it.
 */
public class CouponDialog extends Dialog {
    protected final Activity activity;
    protected final UIView.UIViewListener listener;
    private final String url;
    private final boolean useDim;
    protected WebView webView;
    /**
     * This flag makes the listener hear onClosed only once, even if dismiss runs again.
     */
    private boolean closed;

    public CouponDialog(Activity activity, int theme, String url, String gameInfoUrl, CouponViewConfiguration configuration,
                        UIView.UIViewListener listener) {
        // Only useDim is taken from the configuration.
        this(activity, theme, url, configuration.isUseDim(), listener);
    }

    protected CouponDialog(Activity activity, int theme, String url, boolean useDim, UIView.UIViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.useDim = useDim;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nm_webview);
        // Without dim, the dimmed area keeps the layout's own background.
        if (useDim) findViewById(R.id.nm_webview_dimmed_area).setBackgroundColor(0x99000000);
        // This page shows no progress or error view; both stay hidden.
        findViewById(R.id.nm_webview_progressbar).setVisibility(View.GONE);
        findViewById(R.id.nm_webview_error_layout).setVisibility(View.GONE);
        findViewById(R.id.nm_webview_close).setOnClickListener(v -> dismiss());
        webView = findViewById(R.id.nm_webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads route to onLink; the string form serves platforms that call only that
            // one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onLink(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return onLink(Uri.parse(link));
            }
        });
        webView.loadUrl(url);
    }

    /** True when the link is the SDK's and the page must not load it. */
    protected boolean onLink(Uri uri) {
        // Other schemes, http included, load in the page as usual.
        if (!CouponDeepLinkManager.getScheme().equals(uri.getScheme())) return false;
        if ("app.event.manager".equals(uri.getHost()) && "/purchase".equals(uri.getPath())) {
            // The reward link only notifies the listener, and the dialog stays open.
            if (listener != null) listener.onRewarded();
        } else {
            CouponDeepLinkManager.startDeepLink(uri);
        }
        return true;
    }

    /** The player or a deep link closed it: the listener hears it once. */
    @Override
    public void dismiss() {
        // super.dismiss runs every time; only the listener call is guarded.
        super.dismiss();
        if (closed) return;
        closed = true;
        if (listener != null) listener.onClosed();
    }

    /**
     * webView is null until onCreate, so these calls do nothing before it.
     */
    public void onResume() {
        if (webView != null) webView.onResume();
    }

    public void onPause() {
        if (webView != null) webView.onPause();
    }

    public void onConfigurationChanged() {
        if (webView != null) webView.requestLayout();
    }
}
