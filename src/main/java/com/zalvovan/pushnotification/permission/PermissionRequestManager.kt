/*
 * Checks, requests and reports runtime permissions, and opens the app's notification settings
 * screen. requestPermission first computes the current grant state. If anything is denied, it
 * launches PermissionRequestActivity with a ResultReceiver, recomputes the grants when that
 * activity signals back, and passes them to the caller's listener. Otherwise the listener is
 * called at once with every permission treated as granted. getGrantResult treats
 * POST_NOTIFICATIONS as granted below API 33, so it never triggers a request there.
 */
package com.zalvovan.pushnotification.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionRequestManager {

    private const val PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    fun openAppNotificationSettings(context: Context) {
        val intent = Intent().apply {
            // Both branches use the same action. Before API 26 the package and uid go in as raw
            // extras; from 26 on, Settings.EXTRA_APP_PACKAGE carries the package.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                this.putExtra("app_package", context.packageName)
                this.putExtra("app_uid", context.applicationInfo.uid)
            } else {
                this.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                this.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }
            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    fun requestPermission(
        context: Context,
        permissions: Array<String>,
        permissionsResultListener: PermissionsResultListener
    ) {
        // An empty array has no PERMISSION_DENIED, so it takes the else branch and reports an
        // empty result with isAllGranted true.
        if (getGrantResult(context, permissions).contains(PackageManager.PERMISSION_DENIED)) {
            // Binding the receiver to the main looper makes onReceiveResult, and so the caller's
            // listener, run on the main thread.
            val handler = Handler(Looper.getMainLooper())
            // Called back by PermissionRequestActivity once the system dialog has been answered
            val listener = object : ResultReceiver(handler) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    super.onReceiveResult(resultCode, resultData)
                    // The grant state is recomputed here because the activity's callback carries
                    // no results.
                    val grantResults = getGrantResult(context, permissions)
                    val isAllGranted = !grantResults.contains(PackageManager.PERMISSION_DENIED)
                    permissionsResultListener.onRequestPermissionsResult(permissions, grantResults, isAllGranted)
                }
            }
            PermissionRequestActivity.requestPermission(context, permissions, listener)
        } else {
            // A fresh IntArray is all zeros, which equals PERMISSION_GRANTED. For two permissions
            // this reports [0, 0].
            val grantResults = IntArray(permissions.size)
            permissionsResultListener.onRequestPermissionsResult(permissions, grantResults, true)
        }
    }

    private fun getGrantResult(context: Context, permissions: Array<String>): IntArray {
        // Below API 33, the input [POST_NOTIFICATIONS, CAMERA] yields [PERMISSION_GRANTED,
        // checkSelfPermission(CAMERA)], keeping the input order.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            buildList {
                permissions.forEach { permission ->
                    // POST_NOTIFICATIONS is not a runtime permission before API 33
                    if (permission == PERMISSION_POST_NOTIFICATIONS) {
                        add(PackageManager.PERMISSION_GRANTED)
                    } else {
                        add(ContextCompat.checkSelfPermission(context, permission))
                    }
                }
            }.toIntArray()
        } else {
            permissions.map { permission ->
                ContextCompat.checkSelfPermission(context, permission)
            }.toIntArray()
        }
    }

    /**
     * Reports the notification setting through NotificationManagerCompat, separately from any
     * permission check in this object.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * grantResults lines up index-for-index with permissions, and isAllGranted is true when no
     * entry is PERMISSION_DENIED.
     */
    interface PermissionsResultListener {
        fun onRequestPermissionsResult(
            permissions: Array<String>, grantResults: IntArray, isAllGranted: Boolean
        )
    }
}
