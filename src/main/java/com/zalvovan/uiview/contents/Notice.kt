package com.zalvovan.uiview.contents

import android.content.Context

/** The notices: the one at the game's start, and the one during play. */
class Notice {
    class Intro : Contents() {
        override fun getGlobal(): Global = GLOBAL
        /**
         * The intro notice needs no sign-in, so it skips checkSignIn. Both notices share code 2.
         */
        override fun onLoadUrl(context: Context): URLResult = urlOf("noticeUrl", "?type=intro")
    }

    class InGame : Contents() {
        override fun getGlobal(): Global = GLOBAL
        override fun onLoadUrl(context: Context): URLResult = checkSignIn() ?: urlOf("noticeUrl", "?type=ingame")
    }

    private companion object {
        val GLOBAL: Contents.Global = Contents.SimpleGlobal(2, "notice")
    }
}
