package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * One kind of page the web view shows: where it loads from, how it looks, its views and client,
 * and what its closing means.
 */
abstract class Contents {
    /** What all pages of one kind share; code and name are unique per kind. */
    abstract class Global {
        abstract val contentsCode: Int
        abstract val contentsName: String
        abstract val preferenceConfig: WebViewPreference.Config
    }

    /** The URL to load, or the result that stops the page from opening. */
    class URLResult(val url: String, val result: WebViewResult?)

    /**
     * Return one shared Global per kind, since its code and name identify the kind.
     */
    abstract fun getGlobal(): Global

    open fun getDefaultConfig(): WebViewConfig = WebViewConfig()

    open fun getForcedConfig(): WebViewConfig? = null

    /**
     * A non-null result in the URLResult means the page must not open, and its url is then empty.
     */
    abstract fun onLoadUrl(context: Context): URLResult

    open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
        ViewManager(controller, config)

    open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient = NMWebViewClient(controller)

    /**
     * By default the result passes through unchanged; a kind may replace it.
     */
    open fun onClosed(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? = result

    /** Null when signed in, else the result that stops the page. */
    protected fun checkSignIn(): URLResult? =
        if (SessionImpl.getInstance().gameToken.isNullOrEmpty())
            toUrlResult(WebViewResult(WebViewResult.RESULT_CODE_NOT_SIGNED_IN, WebViewResult.getErrorMessage(WebViewResult.RESULT_CODE_NOT_SIGNED_IN), null))
        else null

    protected fun toUrlResult(result: WebViewResult): URLResult = URLResult("", result)

    /** The page at a URL that the server's constants give; fails when the constant is missing. */
    protected fun urlOf(key: String, query: String = ""): URLResult {
        val url = SessionImpl.getInstance().getUrl(key)
        // A null or empty constant both fail, and the message starts with the key, as in
        // "noticeUrl: The page's URL is missing from the constants". The query is appended as
        // given.
        return if (url.isNullOrEmpty())
            toUrlResult(WebViewResult(WebViewResult.RESULT_CODE_EMPTY_URL, "$key: " + WebViewResult.getErrorMessage(WebViewResult.RESULT_CODE_EMPTY_URL), null))
        else URLResult(url + query, null)
    }

    /** A Global of a kind with no settings of its own. */
    class SimpleGlobal(override val contentsCode: Int, override val contentsName: String) : Global() {
        /**
         * The preference config is keyed by the kind's name.
         */
        override val preferenceConfig = WebViewPreference.Config(contentsName)
    }
}
