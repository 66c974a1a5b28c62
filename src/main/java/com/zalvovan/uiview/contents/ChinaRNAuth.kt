/*
 * Runs a real-name authentication check for a signed-in player and shows the returned instruction
 * page in a web view. checkAuthentication checks session and configuration values in a fixed
 * order, then POSTs to the judge endpoint. It maps the JSON reply to a WebViewResult and hands
 * that result and the "resultData" object to the listener. An instance built with such an object
 * loads the first instruction's url through onLoadUrl. On close, it POSTs that instruction's
 * ruleName and the traceId to the report endpoint. The SessionImpl singleton and the lazy
 * resultFactory are shared by both paths.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.WebViewResult
import org.json.JSONException
import org.json.JSONObject

/**
 * onLoadUrl and reportToTencent read "instructions" and "traceId" from authData, the same shape
 * checkAuthentication passes to its listener as resultData.
 */
class ChinaRNAuth(private val authData: JSONObject?) : Contents() {
    companion object {
        private val TAG = ChinaRNAuth::class.java.name

        @JvmStatic
        @Throws(JSONException::class)
        fun checkAuthentication(onCheckAuthenticationListener: OnCheckAuthenticationListener) {
            // pid, gameCode and chinaRNAuthUrl are captured with also() inside the when
            // conditions, so they hold values only once evaluation has reached those branches.
            var pid: String? = null
            var gameCode: String? = null
            var chinaRNAuthUrl: String? = null
            val session = SessionImpl.getInstance()
            // Branches are tested top to bottom and the first match wins: with a valid token but
            // an empty playerID, the factory's code 15 is returned and the game code is never
            // read.
            val errorResult = when {
                session?.gameToken.isNullOrEmpty() -> resultFactory.create(1)
                session?.playerID.also { pid = it }.isNullOrEmpty() -> resultFactory.create(15)
                Configuration.getGameCode().also { gameCode = it }.isNullOrEmpty() -> resultFactory.create(16)
                // A missing or null setting compares unequal to "true", so it is treated as
                // disabled; the comparison ignores case.
                !session?.getUrl("aos_rnauth").equals("true", true) -> WebViewResult(3, "RNAuth is disabled", null)
                // Both joinedCountryCode and countryCode must equal "CN", ignoring case; if either
                // one differs, code 2 is returned.
                !session?.joinedCountryCode.equals("CN", true) || !session?.countryCode.equals("CN", true) -> WebViewResult(2, "countryCode not CN", null)
                session?.getUrl("china_rnauth_url").also { chinaRNAuthUrl = it }.isNullOrEmpty() -> resultFactory.create(2)
                else -> null
            }

            if (errorResult != null) {
                onCheckAuthenticationListener.onCheckedAuthentication(errorResult, null)
            } else {
                // Reached only when every check passed, so pid and chinaRNAuthUrl are non-empty
                // here.
                val url = "$chinaRNAuthUrl/judge/login/$pid"
                val params = JSONObject().apply {
                    put("userType", "user")
                }
                HttpAsyncTask(
                    url, "POST"
                ).apply {
                    addHeader("Accept", "application/json")
                    addHeader("DeviceOs", "android")
                    addHeader("GameCode", gameCode ?: "")
                    addHeader("UserIP", session?.clientIP ?: "")
                }.execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {
                    override fun onReceive(result: Result, response: String?) {
                        // Assigned only on the errorCode 0 path, so every other outcome passes
                        // null to the listener.
                        var resultData: JSONObject? = null
                        val webViewResult =
                            if (result.isSuccess.not()) {
                                resultFactory.create(
                                    resultCode = 14,
                                    resultMessage = "result not success | $url | ${result.message}",
                                    httpErrorCode = result.code,
                                )

                            } else {
                                val jResponse: JSONObject? = try {
                                    // A null body becomes "" and fails to parse; any parse failure
                                    // is folded into null and handled with the empty-object case
                                    // below.
                                    JSONObject(response ?: "")
                                } catch (e: JSONException) {
                                    null
                                }

                                if (jResponse == null || jResponse.length() == 0) {
                                    resultFactory.create(
                                        resultCode = 4,
                                        resultMessage = response ?: "",
                                    )
                                } else {
                                    // optInt yields 0 when "errorCode" is absent, so a reply
                                    // without it is treated as success.
                                    val errorCode = jResponse.optInt("errorCode")
                                    if (errorCode != 0) {
                                        // Only the code is taken from the factory's code-4 result;
                                        // the server's message plus the raw body become the
                                        // message, and the server errorCode is the third argument.
                                        val failResultCode = resultFactory.create(4).resultCode
                                        WebViewResult(
                                            failResultCode,
                                            jResponse.optString("errorMessage") + "\n" + response,
                                            errorCode
                                        )
                                    } else {
                                        resultData = jResponse.optJSONObject("resultData")
                                        // resultData may be an empty object here, and it still
                                        // reaches the listener even though the result is a
                                        // failure.
                                        if (resultData == null || resultData!!.length() == 0) {
                                            resultFactory.create(
                                                resultCode = 4,
                                                resultMessage = "resultData is empty\n" + response,
                                            )
                                        } else {
                                            // A missing or empty "instructions" array gives code
                                            // 1, "Already authenticated"; one or more entries give
                                            // code 0 with the whole reply, e.g. two instructions →
                                            // code 0.
                                            val instructionCount = resultData!!.optJSONArray("instructions")?.length() ?: 0
                                            if (instructionCount > 0) {
                                                WebViewResult(
                                                    0,
                                                    "",
                                                    jResponse
                                                )
                                            } else {
                                                WebViewResult(
                                                    1,
                                                    "Already authenticated",
                                                    jResponse
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        onCheckAuthenticationListener.onCheckedAuthentication(webViewResult, resultData)
                    }
                })
            }
        }

        /**
         * Created on first access and shared by the static check and every instance.
         */
        private val resultFactory by lazy { ChinaRNAuthResultFactory() }
    }

    interface OnCheckAuthenticationListener {
        fun onCheckedAuthentication(result: WebViewResult, authData: JSONObject?)
    }

    override fun getGlobal(): Global = ChinaRNAuthGlobal

    /**
     * The floating back button is off by default unless the gmc2 "commonWebViewFloatingBackButton"
     * boolean supplies a value; the stroke color also comes from gmc2.
     */
    override fun getDefaultConfig(): WebViewConfig = WebViewConfig()
        .useFloatingBackButton(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("commonWebViewFloatingBackButton") { config, useFloatingBackButton ->
            Log.i(
                TAG,
                "Since a useFloatingBackButton was set from gmc2, this value is ignored"
            )
            config.useFloatingBackButton(
                useFloatingBackButton
            )
        }

    override fun getForcedConfig(): WebViewConfig? = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * A non-null checkSignIn result is returned first. Otherwise a null authData gives the
     * empty-auth-data code, and a missing instructions array or non-object first entry gives the
     * empty-instruction code. A blank url in the first instruction gives code 2.
     */
    override fun onLoadUrl(context: Context): URLResult {
        return checkSignIn() ?: authData?.run {
            optJSONArray("instructions")?.optJSONObject(0)?.run {
                val url = optString("url")
                if (url.isNullOrEmpty()) {
                    toUrlResult(resultFactory.create(2))
                } else {
                    URLResult(url, null)
                }
            } ?: toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION))
        } ?: toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA))
    }

    /**
     * The report is sent on every close, whatever eventResult is, before the result is delegated
     * to the base class.
     */
    override fun onClosed(activity: Activity, controller: BaseWebViewController, eventResult:WebViewResult?): WebViewResult? {
        reportToTencent(activity)
        return super.onClosed(activity, controller, eventResult)
    }

    /**
     * This is a one-way POST: the response is only logged, and it does not affect the close
     * result.
     */
    private fun reportToTencent(context: Context) {
        Log.d(TAG, "report")

        val session = SessionImpl.getInstance()
        val url = session.getUrl("china_rnauth_url")
        if (url.isNullOrEmpty()) {
            Log.w(TAG, WebViewResult.getErrorMessage(2))
            return
        }

        // If the player id is missing, the path ends in "/execute/" with no id.
        val reportUrl = "$url/report/execute/${Session.getInstance()?.playerID ?: ""}"
        val instruction = authData?.run {
            optJSONArray("instructions")?.optJSONObject(0)
        }

        val reportData = JSONObject().apply {
            // Only the first instruction's ruleName is reported; when authData or the instruction
            // is missing, empty strings are sent.
            put("ruleName", instruction?.optString("ruleName") ?: "")
            put("traceId", authData?.optString("traceId") ?: "")
        }
        HttpAsyncTask(reportUrl, "POST").apply {
            addHeader("Accept", "application/json")
            addHeader("GameCode", Configuration.getGameCode())
            addHeader("DeviceOs", "android")
            addHeader("UserIP", PlatformDetails.getClientIP(context) ?: "")
        }.execute(reportData,object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                Log.d(TAG, result.toString() + "\n" + response)
            }
        })
    }

}
