/*
 * Describes the email-auth web pages as contents code 8, named "emailauth", with a WebView
 * preference config built from that same name.
 */
package com.zalvovan.emailauth.uiview

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

/** The email-auth pages' kind. */
object EmailAuthGlobal : Contents.Global() {
    override val contentsCode: Int = 8

    override val contentsName: String = "emailauth"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("emailauth")
}
