/*
 * Routes every link the web view tries to open through onPageLoading, which both
 * shouldOverrideUrlLoading overloads share. The close and reward paths under WebViewDeepLinkUtil's
 * SCHEME and HOST call the controller. Links with no scheme, or with a scheme beginning with
 * "http", load in the page. Any other link is handed to ActivityManager as a VIEW intent. Page
 * start, finish and main-frame errors reach the controller only when it is a WebViewController.
 */
package com.zalvovan.uiview.internal.webkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view's client: pages load inside it, SCHEME://nmwebview/close closes the view (its
 * resultCode, resultMessage and other query values become the result) and .../reward grants a
 * reward; any other non-web link goes to the game as a deep link.
 */
public class NMWebViewClient extends WebViewClient {
    /**
     * Set once at construction; close and reward go to it for every controller type, while load
     * events reach it only through the WebViewController cast below.
     */
    protected final BaseWebViewController controller;

    public NMWebViewClient(BaseWebViewController controller) {
        this.controller = controller;
    }

    public BaseWebViewController getController() {
        return controller;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload delegates to the same string path, so both callback styles
        // behave alike.
        return onPageLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onPageLoading(view, url);
    }

    /** True when the link is handled here and the page must not load it. */
    public boolean onPageLoading(WebView view, String url) {
        // Returning false for a null link leaves the load to the web view.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        if (isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, WebViewDeepLinkUtil.HOST, "close")) {
            Map<String, String> data = new HashMap<>();
            // Every query value is gathered into the map; for a repeated name, getQueryParameter
            // gives its first value.
            for (String name : uri.getQueryParameterNames()) data.put(name, uri.getQueryParameter(name));
            // resultCode and resultMessage are removed here so the map passed on holds only the
            // extra values, e.g. ?resultCode=3&resultMessage=ok&x=1 gives code 3, message "ok" and
            // {x=1}.
            String code = data.remove("resultCode");
            int resultCode = 0;
            try {
                // A missing or non-numeric code becomes 0.
                resultCode = code == null ? 0 : Integer.parseInt(code);
            } catch (NumberFormatException ignored) {
            }
            controller.close(new WebViewResult(resultCode, data.remove("resultMessage"), data));
            return true;
        }
        if (isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, WebViewDeepLinkUtil.HOST, "reward")) {
            controller.reward();
            return true;
        }
        String scheme = uri.getScheme();
        // A relative link (null scheme) or a scheme beginning with "http" returns false, so the
        // page loads it normally.
        if (scheme == null || scheme.startsWith("http")) return false;
        // Any other scheme counts as a game deep link; returning true stops the web view from
        // trying to load it.
        ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    /** The link has this scheme, host and path (without its leading '/'). */
    public boolean isMatchedUrl(String url, String scheme, String host, String path) {
        Uri uri = Uri.parse(url);
        // Only one leading slash is stripped, so "/close" becomes "close" but "/close/" becomes
        // "close/" and does not match.
        String uriPath = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        // Scheme and host compare case-insensitively, but the path must match exactly, case
        // included.
        return scheme.equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost()) && path.equals(uriPath);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (controller instanceof WebViewController) ((WebViewController) controller).onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (controller instanceof WebViewController) ((WebViewController) controller).onPageFinished(false);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure ends loading with the error flag; failed sub-resources such as
        // images are ignored.
        if (request.isForMainFrame() && controller instanceof WebViewController) ((WebViewController) controller).onPageFinished(true);
    }
}
