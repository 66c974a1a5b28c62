package com.zalvovan.pushnotification

/** The push kit's detail codes. */
object ZalvovanCode {
    /**
     * Keep these bases apart from AuthRestApiErrorCode's -4020100 and -4020200.
     */
    const val FIREBASE_PUSH_ERROR = -4010100
    const val PUSH_UPDATE_TO_SERVER_ERROR = -4010200
}
