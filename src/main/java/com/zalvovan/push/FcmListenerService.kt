package com.zalvovan.push

import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.pushnotification.remote.AbstractFcmListenerService

/** The SDK's push service: an in-game push is shown as any other notification. */
open class FcmListenerService : AbstractFcmListenerService() {
    /**
     * An in-game push gets no special handling here; it takes the same notification path as any
     * other push.
     */
    override fun inGameNotification(message: RemoteMessage) {
        showNotification(applicationContext, message.data)
    }
}
