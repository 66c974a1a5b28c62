/*
 * Shows the system runtime-permission dialog from an otherwise empty activity and tells a
 * caller-supplied ResultReceiver when the user has answered. The companion packs the permission
 * names and the receiver into intent extras and starts the activity in a new task with no
 * animation. onCreate unpacks both and calls requestPermissions, and onRequestPermissionsResult
 * sends a bare signal before finishing. The grant results themselves are not passed back, so the
 * receiver has to re-check them. If no permission array arrives, the activity closes without
 * notifying anyone.
 */
package com.zalvovan.pushnotification.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import com.zalvovan.pushnotification.R

internal class PermissionRequestActivity: Activity() {

    companion object {

        private const val REQUEST_CODE = 9999
        private const val KEY_PERMISSIONS = "permissions"
        private const val KEY_LISTENER = "listener"

        internal fun requestPermission(
            context: Context,
            permissions: Array<out String>,
            listener: ResultReceiver
        ) {
            startRequestPermissions(context, permissions, listener)
        }

        private fun startRequestPermissions(
            context: Context,
            permissions: Array<out String>,
            listener: ResultReceiver
        ) {
            val intent = Intent(context, PermissionRequestActivity::class.java).apply {
                putExtra(KEY_PERMISSIONS, permissions)
                putExtra(KEY_LISTENER, listener)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // NEW_TASK lets callers start this from a non-activity context such as the
                // application context, which startActivity otherwise rejects.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var resultReceiver: ResultReceiver? = null
    private var permissions: Array<out String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission_request)

        // API 33 and later use the typed getParcelable overload; earlier versions fall back to the
        // untyped one.
        intent.extras?.let { extras ->
            resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(KEY_LISTENER, ResultReceiver::class.java)
            } else {
                extras.getParcelable(KEY_LISTENER)
            }

            permissions = extras.getStringArray(KEY_PERMISSIONS)
        }

        // A missing extras bundle or key leaves permissions null, so the activity finishes and the
        // receiver is never called.
        permissions?.let { permissions ->
            requestPermissions(permissions, REQUEST_CODE)
        } ?: run {
            activityFinish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The receiver gets REQUEST_CODE and an empty Bundle, not grantResults, so the caller must
        // query the grant state again.
        resultReceiver?.send(REQUEST_CODE, Bundle())
        activityFinish()
    }

    /**
     * The transition override follows finish() so the activity closes without an exit animation,
     * with zeros meaning no animation.
     */
    private fun activityFinish() {
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                0,
                0,
                0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }
}
