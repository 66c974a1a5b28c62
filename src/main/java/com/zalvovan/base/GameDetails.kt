package com.zalvovan.base

import android.content.Context

/** Tells the kits when the game's language, country or region is known anew (after sign-in). */
object GameDetails {
    private val listeners = mutableListOf<(Context, String, String, String) -> Unit>()

    fun addListener(listener: (Context, String, String, String) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun notifyChanged(context: Context?, language: String?, countryCode: String?, region: String?) {
        // Without a context, no listener is told.
        context ?: return
        // Null strings are passed as "", so listeners never receive null.
        synchronized(listeners) { listeners.toList() }.forEach { it(context, language ?: "", countryCode ?: "", region ?: "") }
    }
}
