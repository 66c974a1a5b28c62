package com.zalvovan.logger

/** The names under which a Logger's context values are sent. */
object LogConst {
    @JvmStatic
    fun contextKey(key: String): String = "context.$key"
}
