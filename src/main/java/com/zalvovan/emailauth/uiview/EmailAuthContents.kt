/*
 * Describes the email authentication web view screen to the web view framework. It supplies the
 * page URL, a dimmed config with an extra user-agent entry, the view manager, and a client that
 * carries the tracking id. When the screen closes, it rewrites successful results before they
 * reach the caller.
 */
package com.zalvovan.emailauth.uiview

import android.app.Activity
import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class EmailAuthContents(
    private val emailAuthUrl: String,
    private val emailAuthTrackingId: String
) : Contents() {
    /**
     * Built once on the first request and reused after that.
     */
    private val emailAuthConfig by lazy {
        WebViewConfig().useDim(true).addUserAgent("EmailAuth/4.10.0.1.1")
    }

    override fun getGlobal(): Global = EmailAuthGlobal

    override fun getDefaultConfig(): WebViewConfig = emailAuthConfig

    override fun onLoadUrl(context: Context): URLResult = URLResult(emailAuthUrl, null)

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return EmailAuthViewManager(controller, config)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return EmailAuthWebViewClient(controller, emailAuthTrackingId)
    }

    override fun onClosed(
        activity: Activity,
        controller: BaseWebViewController,
        result: WebViewResult?
    ): WebViewResult? {
        // A successful result with code 0 becomes -1 "user cancel". Any other code becomes 0 with
        // the message and data kept, e.g. a successful code 1 "success" comes out as code 0
        // "success". Results that are not successful get the default handling.
        return if (result?.isSuccess == true) {
            if (result.resultCode == 0) {
                WebViewResult(-1, "user cancel", result.data)
            } else {
                WebViewResult(0, result.message, result.data)
            }
        } else
            super.onClosed(activity, controller, result)
    }
}
