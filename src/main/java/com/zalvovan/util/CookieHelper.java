package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.zalvovan.core.SessionImpl;

import java.util.Map;

/** Puts the session's cookies into the web views' cookie store before a page loads. */
public class CookieHelper {
    /** The session's cookies, for the server that the SDK's pages come from. */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        String serverUrl = SessionImpl.getInstance().getServerUrl();
        // Without a server url, no cookie is set.
        if (serverUrl != null) setCookies(context, android.net.Uri.parse(serverUrl).getHost(), cookies);
    }

    public static void setCookies(Context context, String domain, Map<String, String> cookies) {
        if (cookies == null) return;
        CookieManager manager = CookieManager.getInstance();
        // Cookies are turned on for all of the app's web views before any is set.
        manager.setAcceptCookie(true);
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // A null value gives an empty cookie. path=/ sends it to every page of the domain,
            // e.g. "sid=abc; path=/".
            manager.setCookie(domain, cookie.getKey() + "=" + (cookie.getValue() == null ? "" : cookie.getValue()) + "; path=/");
        }
        // Writes the store out so the cookies outlive the process.
        manager.flush();
    }
}
