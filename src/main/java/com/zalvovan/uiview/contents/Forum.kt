/*
 * Provides the two forum pages, which share one Global; both need sign-in before loading forumUrl
 * with a board parameter.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri

/** The game's forum: the official board, and a character's guild board. */
class Forum {
    class Official : Contents() {
        override fun getGlobal(): Global = GLOBAL
        override fun onLoadUrl(context: Context): URLResult = checkSignIn() ?: urlOf("forumUrl", "?board=official")
    }

    class Guild(private val characterName: String) : Contents() {
        override fun getGlobal(): Global = GLOBAL
        /**
         * The character name is URL-encoded, e.g. "Red Fox" becomes "Red%20Fox", so spaces or & in
         * it cannot break the query.
         */
        override fun onLoadUrl(context: Context): URLResult =
            checkSignIn() ?: urlOf("forumUrl", "?board=guild&character=" + Uri.encode(characterName))
    }

    private companion object {
        val GLOBAL: Contents.Global = Contents.SimpleGlobal(6, "forum")
    }
}
