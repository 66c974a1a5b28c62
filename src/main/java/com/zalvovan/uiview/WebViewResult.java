/*
 * An immutable web view outcome: a result code, a message and optional data, plus the SDK's
 * failure codes and their fixed messages.
 */
package com.zalvovan.uiview;

/** How a web view ended: 1 done, 0 closed, below 0 a failure or cancel; data is the page's answer. */
public class WebViewResult {
    /**
     * The SDK's own failure codes, all below 0, so isSuccess is false for them.
     */
    public static final int RESULT_CODE_ACTIVITY_NOT_AVAILABLE = -6500010;
    public static final int RESULT_CODE_EMPTY_URL = -6500011;
    public static final int RESULT_CODE_NOT_SIGNED_IN = -6500012;
    public static final int RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION = -6500020;
    public static final int RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA = -6500021;

    private final int resultCode;
    private final String message;
    /**
     * The page's answer, or null; its type depends on the contents, e.g. a Map for the terms page.
     */
    private final Object data;

    public WebViewResult(int resultCode, String message, Object data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    /**
     * Any code of 0 or more counts as success, so a plain close (0) passes as well as done (1).
     */
    public boolean isSuccess() {
        return resultCode >= 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    /**
     * Only the constants above have their own text; any other code, e.g. -1, gives "Unknown error
     * (-1)".
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case RESULT_CODE_ACTIVITY_NOT_AVAILABLE:
                return "Activity is null or finishing";
            case RESULT_CODE_EMPTY_URL:
                return "The page's URL is missing from the constants";
            case RESULT_CODE_NOT_SIGNED_IN:
                return "Not signed in";
            case RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION:
                return "The auth data has no instruction";
            case RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA:
                return "The auth data is empty";
            default:
                return "Unknown error (" + code + ")";
        }
    }

    @Override
    public String toString() {
        return "WebViewResult{code=" + resultCode + ", message=" + message + ", data=" + data + "}";
    }
}
