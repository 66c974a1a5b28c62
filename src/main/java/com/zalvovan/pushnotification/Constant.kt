package com.zalvovan.pushnotification

/** The push kit's names. */
object Constant {
    /** The push kit's key in the auth data's per-kit maps. */
    const val MODULE_NAME_PUSH = "PushNotification"
}
