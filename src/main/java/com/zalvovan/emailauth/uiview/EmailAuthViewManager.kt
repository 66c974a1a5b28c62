/*
 * Binds the email authentication layout to the framework's view slots and adds three behaviours of
 * its own. A back button walks the web history before closing, the web client toggles an
 * in-progress overlay, and a landscape keyboard mode adjusts the layout. Keyboard and orientation
 * callbacks both go through setKeyboardMode, which shares the saved dimmed-layout height between
 * them.
 */
package com.zalvovan.emailauth.uiview

import android.app.Activity
import android.content.res.Configuration
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.emailauth.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager

class EmailAuthViewManager(controller: WebViewController, config: WebViewConfig.Value) : ViewManager(controller, config) {
    override fun inflate(): View? = this.inflate(R.layout.nm_email_auth_authenticate_view)

    override fun getDimmedLayout(): ViewGroup? = this.findViewById(R.id.nm_email_auth_dimmed)

    override fun getTitleText(): TextView? = this.findViewById(R.id.nm_email_auth_title)

    override fun getTitleBar(): ViewGroup? = this.findViewById(R.id.nm_email_auth_title_bar)

    override fun getCloseButton(): Button? = this.findViewById(R.id.nm_email_auth_close)

    private fun getBackButton(): Button? = this.findViewById(R.id.nm_email_auth_back)

    private fun getInProgressView(): View? = this.findViewById(R.id.nm_email_auth_inprogress_frame)

    override fun getErrorLayout(): ViewGroup? = this.findViewById(R.id.nm_email_auth_error_layout)

    override fun getProgressBar(): ProgressBar? = this.findViewById(R.id.nm_email_auth_progressbar)

    override fun getWebView(): WebView? = this.findViewById(R.id.nm_email_auth_webview)

    override fun getCutoutManager(): BaseCutoutManager {
        return CutoutManager(this.controller.activity)
    }

    /**
     * Cutout handling with no JavaScript callback; cutout changes are ignored.
     */
    private class CutoutManager(activity: Activity): BaseCutoutManager(activity, null, null) {
        override fun getJsCutoutFunctionName(): String? = null

        override fun getJsCutoutFunctionParam(): String? = null

        override fun onChangedCutout(cutout: DisplayCutout) {}
    }

    /**
     * Height of the dimmed layout before the keyboard stretched it. A value of 0 means nothing is
     * saved yet, and once saved the value is never reset.
     */
    private var dimmedOriginHeight = 0

    override fun initCustomViews(customViews: MutableMap<String, View>?) {
        getBackButton()?.apply {
            this.setOnClickListener {
                // Back navigates the web history while there is any, and closes the screen only
                // from the first page.
                if (webView?.canGoBack() == true)
                    webView?.goBack()
                else
                    this@EmailAuthViewManager.controller.close()
            }
        }
    }

    private fun setKeyboardMode(orientation: Int, isKeyboardShowing: Boolean = false) {
        val layoutParams = this.dimmedLayout?.layoutParams
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                // In landscape with the keyboard showing, the title bar is hidden and the dimmed
                // layout fills its parent.
                if (isKeyboardShowing) {
                    this.titleBar?.visibility = View.GONE
                    // The height is saved only once, so later keyboard events do not capture the
                    // stretched MATCH_PARENT value. An original height of 0 is never saved, so it
                    // is never restored.
                    if (dimmedOriginHeight == 0)
                        dimmedOriginHeight = layoutParams?.height ?: 0
                    layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                else {
                    this.titleBar?.visibility = View.VISIBLE
                    if (dimmedOriginHeight != 0)
                        layoutParams?.height = dimmedOriginHeight
                }
            }
            else -> {
                // Any other orientation restores the title bar and the saved height, whatever the
                // keyboard state.
                this.titleBar?.visibility = View.VISIBLE
                if (dimmedOriginHeight != 0)
                    layoutParams?.height = dimmedOriginHeight
            }
        }
        // Assigning the params back makes the view lay itself out again with the new height.
        this.dimmedLayout?.layoutParams = layoutParams
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        setKeyboardMode(this.activity.resources.configuration.orientation, isKeyboardShowing)
    }

    override fun onOrientationChanged(orientation: Int) {
        // Orientation changes pass no keyboard state, so they are treated as keyboard hidden.
        setKeyboardMode(orientation)
    }

    fun setInProgressVisible(isVisible: Boolean) {
        getInProgressView()?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
