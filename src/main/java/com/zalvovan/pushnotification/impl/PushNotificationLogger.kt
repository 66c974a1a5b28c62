package com.zalvovan.pushnotification.impl

/** The push kit's diagnostic log. */
object PushNotificationLogger : BasePushNotificationLogger()
