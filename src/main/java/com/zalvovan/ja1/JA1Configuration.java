/*
 * Reads the JA1 settings from the shared session and falls back to built-in defaults when a value
 * is empty, cannot be parsed or is out of range. Each getter asks SessionImpl for its value on
 * every call, so nothing is cached here.
 */
package com.zalvovan.ja1;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovan.core.SessionImpl;

public class JA1Configuration {
    private static final String DEFAULT_CODE_TYPE = "code_reuse";
    private static final int DEFAULT_CODE_LENGTH = 8;
    private static final int DEFAULT_PW_MIN_LENGTH = 10;

    public static String getAuthUrl() {
        SessionImpl session = SessionImpl.getInstance();
        String authUrl = session.getUrl("JAAuthUrl");
        // A value that URLUtil does not accept as a URL comes back as null, not as the raw string.
        return URLUtil.isValidUrl(authUrl) ? authUrl : null;
    }

    public static int getCodeLength() {
        SessionImpl session = SessionImpl.getInstance();
        String codeLength = session.getUrl("JACodeLen");
        if (TextUtils.isEmpty(codeLength)) {
            return DEFAULT_CODE_LENGTH;
        }

        int number = 0;
        try {
            number = Integer.parseInt(codeLength);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return DEFAULT_CODE_LENGTH;
        }
        // The allowed range is 6 to 14 inclusive, so "12" gives 12, while "20" or "5" fall back to
        // 8.
        return (6 <= number && number <= 14) ? number : DEFAULT_CODE_LENGTH;
    }

    public static int getPasswordMinLength() {
        SessionImpl session = SessionImpl.getInstance();
        String codeLength = session.getUrl("JAPWMinLen");
        if (TextUtils.isEmpty(codeLength)) {
            return DEFAULT_PW_MIN_LENGTH;
        }

        int number = 0;
        try {
            number = Integer.parseInt(codeLength);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return DEFAULT_PW_MIN_LENGTH;
        }
        // This uses the same 6 to 14 window as the code length, but the fallback is 10, so "4"
        // gives 10.
        return (6 <= number && number <= 14) ? number : DEFAULT_PW_MIN_LENGTH;
    }

    public static String getCodeType() {
        SessionImpl session = SessionImpl.getInstance();
        String codeType = session.getUrl("JACodeType");
        return (TextUtils.isEmpty(codeType)) ?  DEFAULT_CODE_TYPE : codeType;
    }
}
