package com.zalvovan.pushnotification

/** The bases of the push server calls' detail codes. */
object AuthRestApiErrorCode {
    /**
     * The two calls' bases are 100 apart, so a new call needs a base of its own.
     */
    const val REST_API_SET_ALLOW_PUSH_NOTIFICATION_ERROR = -4020100
    const val REST_API_GET_ALLOW_PUSH_NOTIFICATION_ERROR = -4020200
}
