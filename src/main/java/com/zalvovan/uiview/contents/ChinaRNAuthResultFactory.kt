package com.zalvovan.uiview.contents

import com.zalvovan.uiview.WebViewResult

/** The failed results of the China real-name check, by code: a positive code n becomes -6500000 - n. */
class ChinaRNAuthResultFactory {
    fun create(resultCode: Int, resultMessage: String = messageOf(resultCode), httpErrorCode: Int = 0): WebViewResult =
        WebViewResult(if (resultCode > 0) -6500000 - resultCode else resultCode, resultMessage,
            if (httpErrorCode != 0) mapOf("httpErrorCode" to httpErrorCode) else null)

    private fun messageOf(resultCode: Int): String = when (resultCode) {
        1 -> "Game token is empty"
        2 -> "China real-name auth URL is empty"
        4 -> "Invalid response"
        14 -> "Network error"
        15 -> "Player ID is empty"
        16 -> "Game code is empty"
        else -> WebViewResult.getErrorMessage(resultCode)
    }
}
