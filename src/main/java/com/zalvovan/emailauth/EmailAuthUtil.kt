/*
 * Shows or hides a window's status and navigation bars and reads their current state as a pair:
 * the first entry is the status bar, the second the navigation bar. Both functions branch on API
 * level. From Android R they use the insets controller for each bar separately, and before R they
 * use the legacy system UI flags.
 */
package com.zalvovan.emailauth

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object EmailAuthUtil {
    fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) {
        if (window == null)
            return

        // Only the case with both bars hidden counts as immersive. On the legacy path any other
        // pair shows both bars, so (false, true) hides nothing there.
        val lowProfile = !systemBarsVisibility.first && !systemBarsVisibility.second
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.decorView.windowInsetsController
            if (systemBarsVisibility.first)
                controller?.show(WindowInsets.Type.statusBars())
            else
                controller?.hide(WindowInsets.Type.statusBars())
            if (systemBarsVisibility.second)
                controller?.show(WindowInsets.Type.navigationBars())
            else
                controller?.hide(WindowInsets.Type.navigationBars())
            // With both bars hidden, a swipe shows them briefly and they hide again.
            if (lowProfile) {
                controller?.apply {
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }

        } else {
            // Sticky immersive mode when both bars are hidden
            val visibility = if (lowProfile) {
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            } else
                View.SYSTEM_UI_FLAG_VISIBLE

            window.decorView.systemUiVisibility = visibility
        }
    }

    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        // Without a window, a decor view or insets, both bars are reported as visible.
        if (window == null)
            return Pair(true, true)
        val decorView = window.decorView ?: return Pair(true, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return decorView.rootWindowInsets?.let { inset ->
                val statusBarsVisible = inset.isVisible(WindowInsets.Type.statusBars())
                val navigationBarsVisible = inset.isVisible(WindowInsets.Type.navigationBars())
                return Pair(statusBarsVisible, navigationBarsVisible)
            } ?: Pair(true, true)
        } else {
            // The legacy check reads only the layout-fullscreen flag. setSystemBarsVisibility sets
            // that flag only when both bars are hidden, so both entries here always match.
            val isLayoutFullscreen = (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0
            return Pair(!isLayoutFullscreen, !isLayoutFullscreen)
        }
    }
}
