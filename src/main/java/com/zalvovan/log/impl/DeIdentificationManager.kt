package com.zalvovan.log.impl

import com.zalvovan.core.SessionImpl
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Masks the personal fields of a log before it leaves the device: each top-level key that the
 * server's constant "deIdentificationKeys" lists (comma separated) is replaced by its SHA-256.
 */
object DeIdentificationManager {
    fun getDeIdentificationLog(log: JSONObject, isGameLog: Boolean): JSONObject {
        // With no "deIdentificationKeys" constant, the log is returned as it is, without a copy.
        val keys = SessionImpl.getInstance().getUrl("deIdentificationKeys")?.split(",")?.map { it.trim() } ?: return log
        // Copied through its text, so the caller's object keeps its plain values.
        val copy = JSONObject(log.toString())
        for (key in keys) {
            // Listed keys the log lacks are skipped; nested keys are never masked.
            val value = copy.opt(key) ?: continue
            copy.put(key, sha256(value.toString()))
        }
        return copy
    }

    /**
     * Lower-case hex of the UTF-8 bytes: 32 digest bytes give 64 characters.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
