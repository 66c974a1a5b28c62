/*
 * Checks codes and access keys locally, then talks to the transfer server through post. post joins
 * the "JAAuthUrl" setting with a path, sends a JSON body that body() fills with the session's
 * playerID, and folds HTTP and server errors into one Result. Each public call hands its listener
 * to post. The listener hears on the main thread after a request, but on the calling thread when a
 * local check fails or no URL is set. A successful load resets the session to the player the
 * server names before the listener hears.
 */
package com.zalvovan.ja1;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.JA1;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.JA1SessionBinder;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Account-transfer codes, kept by the server at "JAAuthUrl": a player registers a code with an
 * access key; another device verifies both and then takes the player over (moved or copied).
 */
public class JA1Impl {
    private static final JA1Impl instance = new JA1Impl();
    /**
     * Uppercase letters and digits without I, O, 0 and 1, 32 characters in all; lowercase input
     * fails checkCode.
     */
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();

    public static JA1Impl getInstance() {
        return instance;
    }

    /**
     * Gets a Result and a data object that is never null, so callers can read fields from it
     * without a check.
     */
    private interface Answer {
        void onAnswer(Result result, JSONObject data);
    }

    private static void post(String path, JSONObject body, final Answer answer) {
        String url = JA1Configuration.getAuthUrl();
        if (url == null) {
            // No request is made; the answer comes at once on the caller's thread.
            answer.onAnswer(new Result(65538, "JAAuthUrl is not given"), new JSONObject());
            return;
        }
        HttpAsyncTask task = new HttpAsyncTask(url + path, "POST");
        task.addHeader("gameToken", String.valueOf(SessionImpl.getInstance().getGameToken()));
        task.execute(body, (result, response) -> {
            JSONObject data;
            try {
                // A null body parses as an empty object, so the errorCode default below decides
                // the outcome.
                data = new JSONObject(response == null ? "{}" : response);
            } catch (JSONException e) {
                // A success whose body isn't JSON becomes 196613; a failed HTTP result is kept as
                // it came.
                answer.onAnswer(result.isSuccess() ? new Result(196613, e.getMessage()) : result, new JSONObject());
                return;
            }
            // The default is 0 after an HTTP success and -1 after a failure; a server-given code
            // overrides it.
            int errorCode = data.optInt("errorCode", result.isSuccess() ? 0 : -1);
            // For example, a 2xx body {"errorCode":3001,"errorMessage":"x"} gives Result(3001,
            // "x"); an errorCode of -1 from the server also passes the HTTP result through.
            answer.onAnswer(errorCode == 0 ? new Result(0, "Success") : errorCode == -1 ? result
                    : new Result(errorCode, data.optString("errorMessage")), data);
        });
    }

    /**
     * Takes keys and values alternately, so pairs must have an even count; a null value leaves its
     * key out, as JSONObject.put removes on null.
     */
    private static JSONObject body(String... pairs) {
        JSONObject body = new JSONObject();
        try {
            body.put("playerID", SessionImpl.getInstance().getPlayerID());
            for (int i = 0; i < pairs.length; i += 2) body.put(pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /** 0 when the code has the configured length and only code characters, else the JA1 error. */
    private static int checkCode(String code) {
        // Checks run in order: empty, then length, then each character, so only the first fault is
        // reported.
        if (TextUtils.isEmpty(code)) return JA1.INVALID_CODE_PARAM;
        if (code.length() != JA1Configuration.getCodeLength()) return JA1.INVALID_CODE_LENGTH;
        for (char c : code.toCharArray()) if (CODE_CHARACTERS.indexOf(c) < 0) return JA1.INVALID_CODE_UNUSABLE_CHAR;
        return 0;
    }

    private static int checkAccessKey(String accessKey) {
        if (TextUtils.isEmpty(accessKey)) return JA1.INVALID_PASSWORD_PARAM;
        // Only a minimum length is checked; any characters pass.
        return accessKey.length() < JA1Configuration.getPasswordMinLength() ? JA1.INVALID_PASSWORD_LENGTH : 0;
    }

    public void requestRegisteredCode(final JA1.OnGetCodeListener listener) {
        // The listener gets a null code when the answer lacks one, which includes every failure.
        post("/ja1/code/get", body(), (result, data) -> listener.onGetCode(result, data.optString("code", null)));
    }

    public String generateCode() {
        StringBuilder code = new StringBuilder();
        // Each character is drawn uniformly from the 32; with a length of 8 that gives 32^8
        // possible codes, all of which pass checkCode.
        for (int i = 0; i < JA1Configuration.getCodeLength(); i++) code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        return code.toString();
    }

    public void registCode(String accessKey, String code, final JA1.OnSetCodeListener listener) {
        // A code fault is reported before an access-key fault; checkCode runs twice when it fails,
        // with the same result.
        int error = checkCode(code) != 0 ? checkCode(code) : checkAccessKey(accessKey);
        if (error != 0) {
            listener.onSetCode(new Result(error, "The code or access key is not valid"));
            return;
        }
        post("/ja1/code/register", body("code", code, "accessKey", accessKey, "codeType", JA1Configuration.getCodeType()),
                (result, data) -> listener.onSetCode(result));
    }

    public void verifyCode(String code, String accessKey, final JA1.OnVerifyListener listener) {
        int error = checkCode(code) != 0 ? checkCode(code) : checkAccessKey(accessKey);
        if (error != 0) {
            listener.onVerify(new Result(error, "The code or access key is not valid"), new JSONObject());
            return;
        }
        post("/ja1/code/verify", body("code", code, "accessKey", accessKey), (result, data) -> listener.onVerify(result, data));
    }

    /** Takes the verified player over to this device (LOAD_TYPE_MOVE or LOAD_TYPE_COPY); the session then starts again as it. */
    public void loadPlayerID(int type, String code, long playerID, final JA1.OnLoadListener listener) {
        // The type and player id go as strings, the id under "seq", together with this device's
        // key.
        post("/ja1/code/load", body("type", String.valueOf(type), "code", code, "seq", String.valueOf(playerID),
                "deviceKey", SessionImpl.getInstance().getDeviceKey()), (result, data) -> {
            if (result.isSuccess()) {
                Context context = ActivityManager.getInstance().getApplicationContext();
                // The session restarts as the returned playerID; a missing field gives an empty
                // string. The listener hears after the reset, and also on failure.
                JA1SessionBinder.resetSession(context, data.optString("playerID"));
            }
            listener.onLoad(result);
        });
    }
}
