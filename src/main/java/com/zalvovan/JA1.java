/*
 * Offers the JA1Impl singleton's code operations as a static API: fetching the registered code,
 * registering a code, generating one, verifying it and loading a player ID. Each listener-taking
 * method logs the call and wraps the caller's listener in one that logs the outcome. That wrapper
 * then posts delivery to the main looper and is the object handed to JA1Impl. generateCode is a
 * plain synchronous pass-through with no logging. The int constants are codes published for
 * comparison by callers.
 */
package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.ja1.JA1Impl;

import org.json.JSONObject;

public class JA1 {
    private static final String TAG = JA1.class.getSimpleName();

    /**
     * loadPlayerID forwards its type argument unchecked, so any int reaches JA1Impl, not only
     * these two values.
     */
    public static final int LOAD_TYPE_MOVE = 1;
    public static final int LOAD_TYPE_COPY = 2;

    public static final int NOT_FOUND_CODE = 524289;        // 없는 인증코드 입니다.
    public static final int INVALID_CODE_PARAM = 524290;    // 인증코드가 올바르지 않습니다.
    public static final int INVALID_CODE_LENGTH = 524291;   // 인증코드 길이가 올바르지 않습니다.
    public static final int INVALID_CODE_UNUSABLE_CHAR = 524292;  // 사용할 수 없는 문자가 포함되어 있습니다.
    public static final int INVALID_PASSWORD_PARAM = 524293; // 인증 접근 키가 올바르지 않습니다.
    public static final int INVALID_PASSWORD_LENGTH = 524294;    // 인증 접근 키 길이가 올바르지 않습니다.
    public static final int MOVED_OTHER_DEVICE = 524295;    // 다른 기기로 이관된 인증코드입니다.
    public static final int DUPLICATE_CODE = 524296;        // 중복된 인증코드 입니다.

    public static interface OnGetCodeListener {
        void onGetCode(Result result, String code);
    }
    public static interface OnSetCodeListener {
        void onSetCode(Result result);
    }
    public static interface OnVerifyListener {
        void onVerify(Result result, JSONObject data);
    }
    public static interface OnLoadListener {
        void onLoad(Result result);
    }

    /**
     * Because delivery always goes through Handler.post, the caller's listener never runs inside
     * JA1Impl's callback. This holds even when JA1Impl answers on the main thread, in which case
     * the listener runs on a later pass of the main looper.
     */
    public static void requestRegisteredCode(final OnGetCodeListener listener) {
        String paramsLog = "Parameters\n"
                + "listener : " + listener;

        Log.APICalled("void JA1.requestRegisteredCode()", paramsLog);
        Log.d(TAG, paramsLog);

        final OnGetCodeListener callback = new OnGetCodeListener() {
            @Override
            public void onGetCode(final Result result, final String code) {
                String returnLog = result  + "\n"
                        + "code : " + code;
                Log.d(TAG, "requestRegisteredCode_callback " + returnLog);
                Log.APICallback("void JA1.requestRegisteredCode()", returnLog);
                // A new Handler on the main looper is created per reply. Replies are therefore
                // ordered only by when each post happens, not by when the requests were made.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed: the outcome is still logged, and the posted
                        // runnable then does nothing.
                        if (listener != null) {
                            listener.onGetCode(result, code);
                        }
                    }
                });
            }
        };

        JA1Impl.getInstance().requestRegisteredCode(callback);
    }

    /**
     * Only the listener goes into the log. accessKey and code pass straight to JA1Impl in the same
     * order they arrive.
     */
    public static void registCode(String accessKey, String code, final OnSetCodeListener listener) {
        String paramsLog = "Parameters\n"
                + "listener : " + listener;

        Log.APICalled("void JA1.registCode()", paramsLog);
        Log.d(TAG, paramsLog);

        final OnSetCodeListener callback = new OnSetCodeListener() {
            @Override
            public void onSetCode(final Result result) {
                String returnLog = result.toString();
                Log.d(TAG, "registCode_callback " + returnLog);
                Log.APICallback("void JA1.registCode()", returnLog);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSetCode(result);
                        }
                    }
                });
            }
        };

        JA1Impl.getInstance().registCode(accessKey, code, callback);
    }

    /**
     * Synchronous and not logged: whatever string JA1Impl produces is returned directly, with no
     * listener or thread switch.
     */
    public static String generateCode() {
        return JA1Impl.getInstance().generateCode();
    }

    /**
     * The order here is code then accessKey, the reverse of registCode's order. Arguments are
     * forwarded to JA1Impl in exactly the order received, so swapping them at a call site would
     * not be caught.
     */
    public static void verifyCode(String code, String accessKey, final OnVerifyListener listener) {
        String paramsLog = "Parameters\n"
                + "listener : " + listener;

        Log.APICalled("void JA1.verifyCode()", paramsLog);
        Log.d(TAG, paramsLog);
        final OnVerifyListener callback = new OnVerifyListener() {
            @Override
            public void onVerify(final Result result, final JSONObject data) {
                // Only the result is logged. The returned JSONObject is passed to the listener but
                // never appears in the log.
                String returnLog = result.toString();
                Log.d(TAG, "verifyCode_callback " + returnLog);
                Log.APICallback("void JA1.verifyCode()", returnLog);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVerify(result, data);
                        }
                    }
                });
            }
        };

        JA1Impl.getInstance().verifyCode(code, accessKey, callback);
    }

    /**
     * type, code and playerID are forwarded without validation, and only the listener appears in
     * the parameter log.
     */
    public static void loadPlayerID(int type, String code, long playerID, final OnLoadListener listener) {
        String paramsLog = "Parameters\n"
                + "listener : " + listener;

        Log.APICalled("void JA1.loadPlayerID()", paramsLog);
        Log.d(TAG, paramsLog);
        final OnLoadListener callback = new OnLoadListener() {
            @Override
            public void onLoad(final Result result) {
                String returnLog = result.toString();
                Log.d(TAG, "loadPlayerID_callback " + returnLog);
                Log.APICallback("void JA1.loadPlayerID()", returnLog);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoad(result);
                        }
                    }
                });
            }
        };

        JA1Impl.getInstance().loadPlayerID(type, code, playerID, callback);
    }
}
