/*
 * Persists a version string in a private SharedPreferences file, defaulting to "1.0.0" when none
 * is stored.
 */
package com.zalvovan.pgs

import android.content.Context
import android.content.SharedPreferences

class PGSDataManager {

    companion object {
        private const val SETTING_FILENAME = "ZalvovanS.PGS"
        private const val KEY_VERSION = "ZalvovanS.PGSVersion"

        fun setVersion(context: Context, version: String) {
            val preference = getPreference(context)
            val editor = preference.edit()
            when {
                // An empty version removes the key, so getVersion afterwards returns "1.0.0";
                // apply writes to disk asynchronously.
                version.isEmpty() -> editor.remove(KEY_VERSION)
                else -> editor.putString(KEY_VERSION, version)
            }
            editor.apply()
        }

        fun getVersion(context: Context): String {
            val preference = getPreference(context)
            // The elvis keeps the return non-null for Kotlin.
            return preference.getString(KEY_VERSION, "1.0.0") ?: "1.0.0"
        }

        private fun getPreference(context: Context): SharedPreferences {
            return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
        }
    }
}
