/*
 * Singleton Contents.Global giving ChinaRNAuth its fixed contents code, name "chinarnauth", and
 * preference config.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

object ChinaRNAuthGlobal : Contents.Global() {
    private val TAG = javaClass.name

    override val contentsCode: Int = 7

    override val contentsName: String = "chinarnauth"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("")
}
