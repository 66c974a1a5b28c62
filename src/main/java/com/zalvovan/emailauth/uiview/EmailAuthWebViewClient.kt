/*
 * Intercepts deep links loaded by the email authentication page and turns them into native
 * actions, each tagged with the tracking id. The three actions are showing the in-progress
 * overlay, finishing sign-in and recording log events. Links that match none of the three go to
 * the base client.
 */
package com.zalvovan.emailauth.uiview

import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.emailauth.EmailAuthLog
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class EmailAuthWebViewClient(controller: BaseWebViewController, private val trackingId: String) : NMWebViewClient(controller) {
    /**
     * Looked up on every access. It is null when the controller or its view manager is of another
     * type, and then the overlay calls do nothing.
     */
    private val viewManager: EmailAuthViewManager? get() = (this.controller as? WebViewController)?.viewManager as? EmailAuthViewManager

    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url.orEmpty())
        with(uri) {
            // Each matched branch returns true after its action; only unmatched links reach the
            // base client.
            if (isMatchedUrl(url.orEmpty(), WebViewDeepLinkUtil.SCHEME, "nmwebview", "inprogress")) {
                viewManager?.setInProgressVisible(true)
                return true
            }
            // The overlay is hidden before the result is processed, whatever that result turns out
            // to be.
            if (isMatchedUrl(url.orEmpty(), WebViewDeepLinkUtil.SCHEME, "nmwebview", "authenticate")) {
                viewManager?.setInProgressVisible(false)
                this@EmailAuthWebViewClient.authenticate(this, trackingId)
                return true
            }
            if (isMatchedUrl(url.orEmpty(), WebViewDeepLinkUtil.SCHEME, "nmwebview", "sendlog")) {
                this@EmailAuthWebViewClient.sendLog(this, trackingId)
                return true
            }
        }
        return super.onPageLoading(view, url)
    }

    private fun authenticate(uri: Uri, trackingId: String) {
        try {
            // A missing resultCode counts as -1. A value that is not a number throws and is
            // handled by the catch below.
            val resultCode = uri.getQueryParameter("resultCode")?.toInt() ?: -1
            val resultMessage = uri.getQueryParameter("resultMessage")

            val loginType = uri.getQueryParameter("loginType").orEmpty()

            // A non-zero code is only logged as a sign-in event and the screen stays open.
            // loginType must be numeric here; otherwise the catch below absorbs the exception and
            // nothing is logged.
            if (resultCode != 0) {
                EmailAuthLog.signIn(resultCode, loginType.toInt(), trackingId)
                return
            }

            val emailAddress = uri.getQueryParameter("emailAddress").orEmpty()
            val userKey = uri.getQueryParameter("userKey").orEmpty()
            val accessToken = uri.getQueryParameter("accessToken").orEmpty()
            val refreshToken = uri.getQueryParameter("refreshToken").orEmpty()
            val expiresIn = uri.getQueryParameter("expiresIn").orEmpty()

            // Missing fields become empty strings, so the map always has all six keys. The screen
            // then closes with code 1, "success" and this map.
            val data = hashMapOf<String, Any?>(
                "loginType" to loginType,
                "emailAddress" to emailAddress,
                "userKey" to userKey,
                "accessToken" to accessToken,
                "refreshToken" to refreshToken,
                "expiresIn" to expiresIn
            )
            this.controller.close(WebViewResult(1, "success", data))
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    private fun sendLog(uri: Uri, trackingId: String) {
        val logId = uri.getQueryParameter("logId").orEmpty()
        val logDetailId = uri.getQueryParameter("logDetailId").orEmpty()

        try {
            // Both ids are parsed and matched as a pair, e.g. logId 1 with logDetailId 56 records
            // a password change using the numeric resultCode. A missing or non-numeric value
            // throws and is caught, so nothing is logged.
            when ((logId.toInt() to logDetailId.toInt())) {
                (1 to 54) -> {
                    val sendType = uri.getQueryParameter("sendType").orEmpty()
                    val authorizationCode = uri.getQueryParameter("authorizationCode").orEmpty()
                    EmailAuthLog.sendEmail(sendType.toInt(), authorizationCode, trackingId)
                }
                (1 to 56) -> {
                    val resultCode = uri.getQueryParameter("resultCode").orEmpty()
                    val resultMessage = uri.getQueryParameter("resultMessage").orEmpty()
                    EmailAuthLog.changePassword(resultCode.toInt(), trackingId)
                }
                (1 to 57) -> {
                    val resultCode = uri.getQueryParameter("resultCode").orEmpty()
                    val resultMessage = uri.getQueryParameter("resultMessage").orEmpty()

                    EmailAuthLog.setRecoveryEmail(resultCode.toInt(), trackingId)
                }
                else -> if (logId.toInt() != 1) Log.w(TAG, "invalid LogId.") else Log.w(TAG, "invalid LogDetailId.")
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    companion object { private val TAG = EmailAuthWebViewClient::class.java.name }
}
