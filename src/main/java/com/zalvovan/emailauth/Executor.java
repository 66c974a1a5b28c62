/*
 * Runs one email-authentication request per Executor. execute dispatches on the request's action
 * number to a method that reads configuration through ExecutorProtocol.getValues and checks it and
 * the request parameters. That method then sends an HTTP call through HttpAsyncTask or opens a web
 * view or dialog on the current Activity. Each outcome the code handles ends in finish, which
 * passes one Response to the request's callback and then releases the executor through
 * protocol.finish. The shared EmailAuthToken from protocol.getToken holds the access token, user
 * key and absolute expiry in seconds; the UI and refresh flows also save these through
 * EmailAuthDataManager. The UI flows start a second Executor for REFRESH_TOKEN or GET_ACCOUNT and
 * act on its Response before finishing their own.
 */
package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthContents;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a single Request and the ExecutorProtocol it reports to. Error codes the executor builds
 * itself follow the action number: action 12 reports -2012xxx, action 23 reports -2023xxx, and the
 * internal actions 99 and 98 report -2099xxx and -2098xxx. HTTP status codes and server result
 * codes are passed through unchanged. Because finish hands the instance back through
 * protocol.finish, the UI flows never reuse this executor for a nested call; they build a new
 * Executor instead.
 */
public class Executor {
    private final static String TAG = "EmailAuthExecutor";

    private final static String FORMAT_MAIL_ADDRESS = "^[a-zA-Z0-9.!#$%&’*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$";
    private final static String FORMAT_NMDEVICE_KEY = "^[0-9a-zA-Z]{1,32}$";
    /**
     * Accepts 8 to 12 characters drawn from letters, digits and the listed punctuation; a space is
     * not in the set. "abcd1234" passes, "abc123" fails at 6 characters, and a 13-character string
     * fails. signIn and signUp check the plain password with this pattern before it is encrypted.
     */
    private final static String FORMAT_PASSWORD = "^[0-9a-zA-Z!\\\\\"$%&'()*+,-./:;<>=?@#^_`{|}~\\[\\]]{8,12}$";
    /**
     * Three underscore-separated parts: 3 to 20 letters or digits, 1 to 10 letters or digits, then
     * exactly 3 letters or digits. For example "game01_ab_x1z" matches. "game_ab_x1" fails because
     * its last part has only two characters. Every flow that sends or embeds emailAuthClientId
     * checks it with this pattern after the null check.
     */
    private final static String FORMAT_CLIENT_ID = "^[0-9a-zA-Z]{3,20}_[0-9a-zA-Z]{1,10}_[0-9a-zA-Z]{3}$";
    /**
     * Has no anchors, but Pattern.matches tests the whole input, so a status must be exactly one
     * of the four upper-case words. "DONE" passes, while "done" or "DONE " fail and produce the
     * invalid-format codes in checkStatus.
     */
    private final static String FORMAT_STATUS = "DONE|WAIT|NONE|EXPIRED";
    /**
     * Exactly ten characters, each a lower-case letter or a digit, for example "a1b2c3d4e5".
     * Upper-case letters fail. The pattern applies both to the code a caller passes into
     * checkStatus and to the codes returned by signUp, sendPasswordChangeEmail and checkStatus.
     */
    private final static String FORMAT_AUTHORIZATION_CODE = "^[0-9a-z]{10}$";
    /**
     * One character, Y or N in either case. getProfile rejects any other passwordYn value from the
     * server.
     */
    private final static String FORMAT_PASSWORD_YN = "^[YyNn]{1}$";
    /**
     * Exactly 32 letters or digits. Every user key received from the server or held in the shared
     * token before a refresh must match this pattern, and a mismatch produces a distinct
     * invalid-format code in each flow.
     */
    private final static String FORMAT_USER_KEY = "^[0-9a-zA-Z]{32}$";

    /**
     * Fallback, in the same units as the interval after division by 1000, used when the server's
     * expiredInterval divided by 1000 comes out below 1.
     */
    private final static int DEFAULT_EXPIRED_INTERVAL = 600;
    /**
     * Together with MAX_REFRESH_INTERVAL this bounds the refresh interval after it is multiplied
     * by 60. A value outside 0 to 120 is replaced by DEFAULT_REFRESH_INTERVAL. So a server value
     * of 2 gives 120 and is kept, while 3 gives 180 and becomes 60.
     */
    private final static int MIN_REFRESH_INTERVAL = 0;
    private final static int MAX_REFRESH_INTERVAL = 120;
    private final static int DEFAULT_REFRESH_INTERVAL = 60;

    /**
     * Marker that the config lookups return in place of a value; each check treats it exactly like
     * null. The deprecated methods compare against the same literal "NotFound" directly.
     */
    private final static String NOT_FOUND = "NotFound";
    /**
     * Used only by signIn. There the expiry is the current time in seconds plus this value,
     * because that flow receives no expiry from the server. A current time of 1,000,000 seconds
     * gives 6,184,000.
     */
    private final static long EXPIRES_IN = 5184000L;    // expiration: 60 days

    /**
     * Internal action numbers that execute accepts alongside the public ones. authenticateWithUI
     * builds a nested Request with REFRESH_TOKEN, and setRecoveryEmailWithUI builds one with
     * GET_ACCOUNT. Their own errors use the -2099xxx and -2098xxx ranges.
     */
    static final int REFRESH_TOKEN = 99;
    static final int GET_ACCOUNT = 98;

    /**
     * Carries the action number, the params map read by the deprecated flows, and the callback
     * that finish invokes exactly once per handled outcome.
     */
    Request request;
    /**
     * Supplies configuration values, the shared token object and the application context, and is
     * told through finish when this executor is done.
     */
    ExecutorProtocol protocol;

    /**
     * Only stores its arguments. Nothing is validated or sent until execute runs.
     */
    Executor(Request request, ExecutorProtocol protocol) {
        this.request = request;
        this.protocol = protocol;
    }

    /**
     * execute
     *
     * @return 1 when the action was started, -6 for an unknown action
     */
    public int execute() {
        // Dispatch is synchronous, but most results arrive later from an HttpAsyncTask listener or
        // the UI thread. A return of 1 therefore means only that the action started. A validation
        // failure inside the chosen method calls finish before execute returns, so the callback
        // can run before the caller sees the return value.
        Log.d(TAG, "[execute] action: " + request.action);
        switch (request.action) {
            case 17:
                signUp();
                break;
            case 12:
                signIn();
                break;
            case 15:
                getProfile();
                break;
            case 16:
                refreshAccessTokenOld();
                break;
            case 21:
                authenticateWithUI();
                break;
            case 13:
                sendPasswordChangeEmail();
                break;
            case 14:
                checkStatus();
                break;
            case 22:
                setAccountWithUI();
                break;
            case 11:
                getUser();
                break;
            case 23:
                setRecoveryEmailWithUI();
                break;
            case REFRESH_TOKEN:
                refreshToken();
                break;
            case GET_ACCOUNT:
                getAccount();
                break;
            // An unknown action still goes through finish, so the callback receives -2099006 and
            // the protocol releases this executor, in addition to the -6 return value.
            default: {
                Response response = new Response();
                response.resultCode = -2099006;
                response.resultMessage = "unknown action";
                EmailAuthLogger.d("[EXECUTE] " + response);
                finish(response);
                return -6;
            }
        }

        return 1;
    }

    /** 회원유무 확인 */
    @Deprecated
    private void getUser() {
        // Checks whether an account exists for a mail address. It needs serviceCode from config
        // and a String mailAddress param that matches FORMAT_MAIL_ADDRESS. It then sends a GET to
        // emailAuthUrl + "/email/user" with both values and turns the server's result code into an
        // isExist flag.
        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthUrl");
        // getValues returns a map keyed by the names in keyset. The code treats each value as a
        // String and checks it for null or the NotFound marker before use.
        Map<String, Object> map = protocol.getValues(keyset);

        final String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2011011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        // Presence and type are checked separately so the two cases get different codes: a missing
        // key gives -2011016, and a non-String value gives -2011036. A key mapped to null fails
        // instanceof and also gets -2011036.
        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2011016;
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        } else if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2011036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        final String mailAddress = (String) request.params.get("mailAddress");    // 사용자 입력
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2011036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        String url = (String) map.get("emailAuthUrl") + "/email/user";
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        HttpAsyncTask checkUser = new HttpAsyncTask(url, "GET");
        checkUser.addHeader("Accept", "application/json");
        checkUser.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                // The two HttpAsyncTask result codes tested first are reported as "network
                // unavailable" and "network timeout" with this action's -2011007 and -2011008.
                // Every other result goes on to the isSuccess check.
                if (result.getCode() == 65539) {
                    Response r = new Response();
                    r.resultCode = -2011007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                } else if (result.getCode() == 65540) {
                    Response r = new Response();
                    r.resultCode = -2011008;
                    r.resultMessage = "network timeout";
                    finish(r);
                } else {
                    if(result.isSuccess()){
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");

                            // Both 20000 and 20001 are successful lookups and produce resultCode
                            // 0. They differ only in isExist: 20000 gives false and 20001 gives
                            // true. Any other server code is forwarded with the server's
                            // resultMessage.
                            if(responseRC == 20000){
                                Map<String, Object> data = new HashMap<>();
                                data.put("isExist", false);

                                Response r = new Response();
                                r.resultCode = 0;
                                r.resultMessage = "success";
                                r.resultData = data;
                                finish(r);
                            }else if(responseRC == 20001){
                                Map<String, Object> data = new HashMap<>();
                                data.put("isExist", true);

                                Response r = new Response();
                                r.resultCode = 0;
                                r.resultMessage = "success";
                                r.resultData = data;
                                finish(r);
                            }else{
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");
                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2011003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    }else{
                        // When the HTTP call itself fails, the callback receives the raw HTTP
                        // status code rather than a -2011xxx code. Callers must therefore expect
                        // positive result codes too.
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /** 로그인 */
    @Deprecated
    private void signIn() {
        // Logs in with a mail address and password. It validates config and params, encrypts both
        // credentials with the AES key and IV from config, and POSTs them to emailAuthUrl +
        // "/login/email". On a 200 reply it writes the access token, user key and a locally
        // computed expiry into the shared token.
        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthClientId");
        keyset.add("emailAuthUrl");
        keyset.add("aesKey");
        keyset.add("aesIV");
        keyset.add("gameCode");
        keyset.add("version");
        keyset.add("zone");
        Map<String, Object> map = protocol.getValues(keyset);

        final String serviceCode = (String) map.get("serviceCode");
        // A missing serviceCode finishes without an EmailAuthLog.signIn event. Every later exit in
        // this method records one with its result code.
        if (serviceCode == null || serviceCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2012011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        final String clientId = (String) map.get("emailAuthClientId");
        if (clientId == null || clientId.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2012012;
            response.resultMessage = "emailAuthClientId is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        // The null check above runs first, so Pattern.matches never receives null here. An id such
        // as "ab_1_xyz" fails because its first part is shorter than 3 characters.
        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2012032;
            response.resultMessage = "emailAuthClientId is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2012016;
            response.resultMessage = "mailAddress is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        } else if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2012036;
            response.resultMessage = "mailAddress is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        final String mailAddress = (String) request.params.get("mailAddress");    // 사용자 입력
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2012036;
            response.resultMessage = "mailAddress is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // The password goes through the same presence, type and pattern steps as the address. The
        // checks use its plain form, and it is encrypted later.
        if (!request.params.containsKey("password")) {
            Response response = new Response();
            response.resultCode = -2012014;
            response.resultMessage = "password is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        } else if (!(request.params.get("password") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2012034;
            response.resultMessage = "password is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        final String password = (String) request.params.get("password"); // 사용자입력
        if (!Pattern.matches(FORMAT_PASSWORD, password)) {
            Response response = new Response();
            response.resultCode = -2012034;
            response.resultMessage = "password is invalid format";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // Both aesIV and aesKey come from config as Base64 text and are checked for null or
        // NotFound before decoding.
        final String aesIVStr = (String) map.get("aesIV");  // config
        if (aesIVStr == null || aesIVStr.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2012301;
            response.resultMessage = "iv is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        final String aesKeyStr = (String) map.get("aesKey"); // config
        if (aesKeyStr == null || aesKeyStr.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2012302;
            response.resultMessage = "key is null";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // Android's Base64.decode throws IllegalArgumentException on malformed input; the
        // exception is caught and leaves iv null. An empty string decodes to a zero-length array.
        // Both cases end in -2012303.
        byte[] iv = null;
        try {
            iv = Base64.decode(aesIVStr, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (iv == null || iv.length == 0) {
            Response response = new Response();
            response.resultCode = -2012303;
            response.resultMessage = "iv base64 format error";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        byte[] key = null;
        try {
            key = Base64.decode(aesKeyStr, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (key == null || key.length == 0) {
            Response response = new Response();
            response.resultCode = -2012304;
            response.resultMessage = "key base64 format error";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // encrypt returns null when the cipher cannot be set up or run, for example when the
        // decoded key is not 16, 24 or 32 bytes or the IV is not 16 bytes. TextUtils.isEmpty
        // catches that null. The mail and password failures share -2012305 and differ only in the
        // message.
        String encryptedMailAddress = encrypt(key, iv, mailAddress);
        if (TextUtils.isEmpty(encryptedMailAddress)) {
            Response response = new Response();
            response.resultCode = -2012305;
            response.resultMessage = "mailAddress encrypt fail";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String encryptedPassword = encrypt(key, iv, password);
        if (TextUtils.isEmpty(encryptedPassword)) {
            Response response = new Response();
            response.resultCode = -2012305;
            response.resultMessage = "password encrypt fail";
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // These three config values are not checked. They are sent as whatever getValues returned,
        // and version is sent under the parameter name "core".
        String gameCode = (String) map.get("gameCode");               // config
        String zone = (String) map.get("zone");                     // config
        String core = (String) map.get("version");              // config

        String url = (String) map.get("emailAuthUrl") + "/login/email";
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", encryptedMailAddress);
        params.put("password", encryptedPassword);
        params.put("clientId", clientId);
        params.put("gameCode", gameCode);
        params.put("zone", zone);
        params.put("core", core);
        HttpAsyncTask signIn = new HttpAsyncTask(url, "POST");
        signIn.addHeader("Accept", "application/json");
        signIn.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.getCode() == 65539) {
                    Response r = new Response();
                    r.resultCode = -2012007;
                    r.resultMessage = "network unavailable";
                    EmailAuthLog.signIn(r.resultCode);
                    finish(r);
                } else if (result.getCode() == 65540) {
                    Response r = new Response();
                    r.resultCode = -2012008;
                    r.resultMessage = "network timeout";
                    EmailAuthLog.signIn(r.resultCode);
                    finish(r);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");

                            // Only resultCode 200 is treated as success. getString throws
                            // JSONException when resultData, accessToken or userKey is absent,
                            // which ends in -2012003 below.
                            if (responseRC == 200) {
                                JSONObject data = json.getJSONObject("resultData");
                                String accessToken = data.getString("accessToken");
                                String userKey = data.getString("userKey");

                                // Computed before validation and used only on the success branch.
                                // A current time of 1,000,000 seconds gives an expiry of
                                // 6,184,000.
                                long expiresIn = (Utils.getCurrentTimeMillis() / 1000) + EXPIRES_IN;

                                Response r = new Response();
                                if (TextUtils.isEmpty(accessToken)) {
                                    r.resultCode = -2012200;
                                    r.resultMessage = "accessToken is null or empty";
                                } else if (TextUtils.isEmpty(userKey)) {
                                    r.resultCode = -2012212;
                                    r.resultMessage = "userKey is null or empty";
                                } else if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                    r.resultCode = -2012213;
                                    r.resultMessage = "userKey is invalid format";
                                } else {
                                    // Mutates the shared token returned by protocol.getToken, so
                                    // other executors see the new values at once. Unlike
                                    // showAuthenticate and refreshToken, this flow does not save
                                    // anything through EmailAuthDataManager.
                                    EmailAuthToken emailAuthToken = protocol.getToken();
                                    emailAuthToken.accessToken = accessToken;
                                    emailAuthToken.expiresIn = expiresIn;
                                    emailAuthToken.userKey = userKey;
                                    Log.d(TAG, "token hashCode: " + emailAuthToken.hashCode());

                                    Map<String, Object> responseMap = new HashMap<>();
                                    responseMap.put("accessToken", accessToken);
                                    responseMap.put("userKey", userKey);
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = responseMap;
                                }

                                // The success and all three validation outcomes share this single
                                // log-and-finish, because r was filled in by the if/else chain
                                // above.
                                EmailAuthLog.signIn(r.resultCode);
                                finish(r);
                            } else {
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");
                                EmailAuthLog.signIn(r.resultCode);
                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2012003;
                            r.resultMessage = e.getMessage();
                            EmailAuthLog.signIn(r.resultCode);
                            finish(r);
                        }
                    } else {
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        EmailAuthLog.signIn(r.resultCode);
                        finish(r);
                    }
                }
            }
        });
    }

    /** 비밀번호 변경 메일발송 */
    @Deprecated
    private void sendPasswordChangeEmail() {
        // Asks the server to send a password-change mail. It needs serviceCode, nmDeviceKey and
        // countryCode from config, the default locale as language, and a valid mailAddress and
        // gameName. It POSTs them in plain form to emailAuthUrl + "/email/send/changePassword" and
        // returns the adjusted intervals plus the verification and authorization codes.
        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthUrl");
        keyset.add("countryCode");
        keyset.add("nmDeviceKey");
        keyset.add("gameCode");
        Map<String, Object> map = protocol.getValues(keyset);

        final String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2013011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        // The language is the default Locale's toString, such as "en_US" or "ko_KR". It is sent as
        // is in the request body.
        String language = Locale.getDefault().toString();
        if (language.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013017;
            response.resultMessage = "language is null";
            finish(response);
            return;
        }

        final String nmDeviceKey = (String) map.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2013018;
            response.resultMessage = "nmDeviceKey is null";
            finish(response);
            return;
        }

        final String countryCode = (String) map.get("countryCode");
        if (countryCode == null || countryCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2013019;
            response.resultMessage = "countryCode is null";
            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2013016;
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        } else if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2013036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }
        final String mailAddress = (String) request.params.get("mailAddress");    // 사용자 입력
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2013036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }
        
        if (!request.params.containsKey("gameName")) {
            Response response = new Response();
            response.resultCode = -2013023;
            response.resultMessage = "gameName is null";
            finish(response);
            return;
        } else if (!(request.params.get("gameName") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2013043;
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }
        final String gameName = (String) request.params.get("gameName");
        // String.length counts UTF-16 units, so a name of 1 to 30 units passes. Both an empty name
        // and a 31-unit name get -2013043, the same code as a non-String value.
        if(gameName.length() == 0 || gameName.length() > 30) {
            Response response = new Response();
            response.resultCode = -2013043;
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }

        String gameCode = (String) map.get("gameCode");                // config

        String url = (String) map.get("emailAuthUrl") + "/email/send/changePassword";
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        params.put("language", language);
        params.put("countryCode", countryCode);
        params.put("nmDeviceKey", nmDeviceKey);
        params.put("gameName", gameName);
        params.put("gameCode", gameCode);
        HttpAsyncTask signIn = new HttpAsyncTask(url, "POST");
        signIn.addHeader("Accept", "application/json");
        signIn.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.getCode() == 65539) {
                    Response r = new Response();
                    r.resultCode = -2013007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                } else if (result.getCode() == 65540) {
                    Response r = new Response();
                    r.resultCode = -2013008;
                    r.resultMessage = "network timeout";
                    finish(r);
                } else {
                    if(result.isSuccess()){
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");
                            if (responseRC == 200) {
                                JSONObject data = json.getJSONObject("resultData");
                                int expiredInterval = data.getInt("expiredInterval");
                                int refreshInterval = data.getInt("refreshInterval");
                                String verificationCode = data.getString("verificationCode");
                                String authorizationCode = data.getString("authorizationCode");

                                // The integer division truncates: 300000 becomes 300 and 999
                                // becomes 0. The 0 then triggers the DEFAULT_EXPIRED_INTERVAL
                                // fallback of 600.
                                expiredInterval = expiredInterval / 1000;

                                if (expiredInterval < 1) {
                                    expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                                }

                                // Multiplied before the range check. A server value of 1 gives 60,
                                // 2 gives 120, and 3 gives 180, which is out of range and becomes
                                // 60. A negative value also becomes 60, and 0 stays 0 because the
                                // lower bound is inclusive.
                                refreshInterval = refreshInterval * 60;

                                if (refreshInterval < MIN_REFRESH_INTERVAL || refreshInterval > MAX_REFRESH_INTERVAL) {
                                    refreshInterval = DEFAULT_REFRESH_INTERVAL;
                                }

                                // r is only filled in here. The EmailAuthLog.sendEmail event that
                                // follows runs for every 200 reply, including ones whose
                                // authorizationCode failed validation. This method passes 2 to it
                                // where signUp passes 1.
                                Response r = new Response();
                                if (TextUtils.isEmpty(verificationCode)) {
                                    r.resultCode = -2013204;
                                    r.resultMessage = "verificationCode is null or empty";
                                } else if (TextUtils.isEmpty(authorizationCode)) {
                                    r.resultCode = -2013220;
                                    r.resultMessage = "authorizationCode is null or empty";
                                } else if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                    r.resultCode = -2013221;
                                    r.resultMessage = "authorizationCode is invalid format";
                                } else {
                                    Map<String, Object> responseMap = new HashMap<>();
                                    responseMap.put("expiredInterval", expiredInterval);
                                    responseMap.put("refreshInterval", refreshInterval);
                                    responseMap.put("verificationCode", verificationCode);
                                    responseMap.put("authorizationCode", authorizationCode);
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = responseMap;
                                }

                                // 이벤트로그세팅
                                EmailAuthLog.sendEmail(2, authorizationCode);

                                finish(r);
                            } else {
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");

                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2013003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    }else{
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /** 상태 확인 */
    @Deprecated
    private void checkStatus() {
        // Polls the authorization and verification status for a mail address and a ten-character
        // authorization code. It POSTs serviceCode, mailAddress, authorizationCode and an optional
        // mailType to emailAuthUrl + "/email/check". It accepts a reply only when both statuses
        // are one of DONE, WAIT, NONE or EXPIRED.
        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthUrl");
        Map<String, Object> map = protocol.getValues(keyset);

        String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2014011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2014016;
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        } else if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2014036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }
        final String mailAddress = (String) request.params.get("mailAddress");    // 사용자 입력
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2014036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        // The authorization code supplied by the caller must match FORMAT_AUTHORIZATION_CODE
        // before any request is sent; a missing key gets -2014013, and a wrong type or shape gets
        // -2014033.
        if (!request.params.containsKey("authorizationCode")) {
            Response response = new Response();
            response.resultCode = -2014013;
            response.resultMessage = "authorizationCode is null";
            finish(response);
            return;
        } else if (!(request.params.get("authorizationCode") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2014033;
            response.resultMessage = "authorizationCode is invalid format";
            finish(response);
            return;
        }
        final String authorizationCode = (String) request.params.get("authorizationCode");    // 사용자 입력
        if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
            Response response = new Response();
            response.resultCode = -2014033;
            response.resultMessage = "authorizationCode is invalid format";
            finish(response);
            return;
        }

        // The optional mailType param is cast to Integer: 1 sends "REGISTRATION" and 2 sends
        // "MODIFICATION". Any other number leaves mailTypeStr null, so the parameter is left out
        // of the request.
        int mailType = 0;
        String mailTypeStr = null;
        if (request.params.containsKey("mailType")) {
            mailType = (Integer) request.params.get("mailType");
            if (mailType == 1) {
                mailTypeStr = "REGISTRATION";
            } else if (mailType == 2) {
                mailTypeStr = "MODIFICATION";
            }
        }

        String url = (String) map.get("emailAuthUrl") + "/email/check";
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        params.put("authorizationCode", authorizationCode);
        if(!TextUtils.isEmpty(mailTypeStr)) {
            params.put("mailType", mailTypeStr);
        }
        HttpAsyncTask checkStatus = new HttpAsyncTask(url, "POST");
        checkStatus.addHeader("Accept", "application/json");
        checkStatus.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if(result.getCode() == 65539){
                    Response r = new Response();
                    r.resultCode = -2014007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                }else if(result.getCode() == 65540){
                    Response r = new Response();
                    r.resultCode = -2014008;
                    r.resultMessage = "network timeout";
                    finish(r);
                }else{
                    if(result.isSuccess()){
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");

                            if (responseRC == 200) {
                                JSONObject data = json.getJSONObject("resultData");
                                String authorizationStatus = data.getString("authorizationStatus");
                                String verificationStatus = data.getString("verificationStatus");
                                // optString returns "" when the reply has no authorizationCode, so
                                // a missing code reaches the isEmpty checks below instead of
                                // throwing. The two statuses use getString and do throw when
                                // absent.
                                String authorizationCode = data.optString("authorizationCode");

                                // The checks run in a fixed order: authorizationStatus empty, then
                                // its format, then verificationStatus empty, then its format. The
                                // first failure decides the code.
                                if (TextUtils.isEmpty(authorizationStatus)) {
                                    Response r = new Response();
                                    r.resultCode = -2014202;
                                    r.resultMessage = "authorizationStatus is null or empty";
                                    finish(r);
                                } else if (!Pattern.matches(FORMAT_STATUS, authorizationStatus)) {
                                    Response r = new Response();
                                    r.resultCode = -2014203;
                                    r.resultMessage = "authorizationStatus is invalid format";
                                    finish(r);
                                } else if (TextUtils.isEmpty(verificationStatus)) {
                                    Response r = new Response();
                                    r.resultCode = -2014204;
                                    r.resultMessage = "verificationStatus is null or empty";
                                    finish(r);
                                } else if (!Pattern.matches(FORMAT_STATUS, verificationStatus)) {
                                    Response r = new Response();
                                    r.resultCode = -2014205;
                                    r.resultMessage = "verificationStatus is invalid format";
                                    finish(r);
                                } else if (authorizationStatus.equals("NONE") && verificationStatus.equals("NONE")) {
                                    Map<String, Object> data2 = new HashMap<>();
                                    data2.put("authorizationStatus", authorizationStatus);
                                    data2.put("verificationStatus", verificationStatus);
                                    if (!TextUtils.isEmpty(authorizationCode)) {
                                        data2.put("authorizationCode", authorizationCode);
                                    }

                                    Response r = new Response();
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = data2;
                                    finish(r);
                                } else if (TextUtils.isEmpty(authorizationCode)) {
                                    Response r = new Response();
                                    r.resultCode = -2014220;
                                    r.resultMessage = "authorizationCode is null or empty";
                                    finish(r);
                                } else if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                    Response r = new Response();
                                    r.resultCode = -2014221;
                                    r.resultMessage = "authorizationCode is invalid format";
                                    finish(r);
                                } else {
                                    Map<String, Object> data2 = new HashMap<>();
                                    data2.put("authorizationStatus", authorizationStatus);
                                    data2.put("verificationStatus", verificationStatus);
                                    if (!TextUtils.isEmpty(authorizationCode)) {
                                        data2.put("authorizationCode", authorizationCode);
                                    }

                                    Response r = new Response();
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = data2;
                                    finish(r);
                                }
                            } else {
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");
                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2014003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    }else{
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /** 토큰에 해당되는 MBR 사용자 정보 조회 */
    @Deprecated
    private void getProfile() {
        // Fetches the profile for an access token passed in params. It POSTs only the token to
        // emailAuthUrl + "/email/profile" and accepts the reply only if the user key matches the
        // shared token and the service code matches config. The mail address and passwordYn must
        // also be well formed.
        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthUrl");
        Map<String, Object> map = protocol.getValues(keyset);

        final String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2015011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        if (!request.params.containsKey("accessToken")) {
            Response response = new Response();
            response.resultCode = -2015104;
            response.resultMessage = "accessToken is null";
            finish(response);
            return;
        } else if (!(request.params.get("accessToken") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2015111;
            response.resultMessage = "accessToken is invalid format";
            finish(response);
            return;
        }
        String accessToken = (String) request.params.get("accessToken");
        // An empty token reuses the "missing" code -2015104 with a different message, while a
        // non-String value gets -2015111.
        if(TextUtils.isEmpty(accessToken)) {
            Response response = new Response();
            response.resultCode = -2015104;
            response.resultMessage = "accessToken is empty";
            finish(response);
            return;
        }

        String url = (String) map.get("emailAuthUrl") + "/email/profile";
        Map<String, String> params = new HashMap<>();
        // serviceCode is not sent. It is only compared against the serviceCode in the reply
        // further down.
        params.put("accessToken", accessToken);
        HttpAsyncTask getProfile = new HttpAsyncTask(url, "POST");
        getProfile.addHeader("Accept", "application/json");
        getProfile.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if(result.getCode() == 65539){
                    Response r = new Response();
                    r.resultCode = -2015007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                }else if(result.getCode() == 65540){
                    Response r = new Response();
                    r.resultCode = -2015008;
                    r.resultMessage = "network timeout";
                    finish(r);
                }else{
                    if(result.isSuccess()){
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");

                            if (responseRC == 200) {
                                JSONObject data = json.getJSONObject("resultData");
                                String userKey = data.getString("userKey");
                                String responseServiceCode = data.getString("serviceCode");
                                String mailAddress = data.getString("mailAddress");
                                String passwordYn = data.getString("passwordYn");

                                Response r;
                                // Each failure finishes with its own Response, and the first
                                // failing check wins. The format failure and the mismatch with the
                                // current user key share -2015213 and differ only in the message.
                                if (TextUtils.isEmpty(userKey)) {
                                    r = new Response();
                                    r.resultCode = -2015212;
                                    r.resultMessage = "userKey is null or empty";
                                    finish(r);
                                } else if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                    r = new Response();
                                    r.resultCode = -2015213;
                                    r.resultMessage = "userKey is invalid format";
                                    finish(r);
                                } else if (!userKey.equals(protocol.getToken().userKey)) {
                                    r = new Response();
                                    r.resultCode = -2015213;
                                    r.resultMessage = "userKey is not match with current userKey";
                                    finish(r);
                                } else if (TextUtils.isEmpty(responseServiceCode)) {
                                    r = new Response();
                                    r.resultCode = -2015214;
                                    r.resultMessage = "serviceCode is null or empty";
                                    finish(r);
                                } else if (!responseServiceCode.equals(serviceCode)) {
                                    r = new Response();
                                    r.resultCode = -2015215;
                                    r.resultMessage = "serviceCode is not match with current serviceCode";
                                    finish(r);
                                } else if (TextUtils.isEmpty(mailAddress)) {
                                    r = new Response();
                                    r.resultCode = -2015216;
                                    r.resultMessage = "mailAddress is null or empty";
                                    finish(r);
                                } else if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                                    r = new Response();
                                    r.resultCode = -2015217;
                                    r.resultMessage = "mailAddress is invalid format";
                                    finish(r);
                                } else if (TextUtils.isEmpty(passwordYn)) {
                                    r = new Response();
                                    r.resultCode = -2015206;
                                    r.resultMessage = "passwordYn is null or empty";
                                    finish(r);
                                } else if (!Pattern.matches(FORMAT_PASSWORD_YN, passwordYn)) {
                                    r = new Response();
                                    r.resultCode = -2015207;
                                    r.resultMessage = "passwordYn is invalid format";
                                    finish(r);
                                } else {
                                    Map<String, Object> data2 = new HashMap<>();
                                    data2.put("userKey", userKey);
                                    data2.put("serviceCode", responseServiceCode);
                                    data2.put("mailAddress", mailAddress);
                                    data2.put("passwordYn", passwordYn);

                                    r = new Response();
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = data2;
                                    finish(r);
                                }
                            } else {
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");
                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2015003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    }else {
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /**
     * Refreshes an access token passed in params through emailAuthUrl + "/email/token/refresh"
     * using the configured client id. It returns the new token and user key to the caller but
     * never writes them into protocol.getToken(). It only requires the returned user key to equal
     * the one already held there.
     */
    @Deprecated
    private void refreshAccessTokenOld() {
        Set<String> keyset = new HashSet<>();
        keyset.add("emailAuthClientId");
        keyset.add("emailAuthUrl");
        Map<String, Object> map = protocol.getValues(keyset);

        final String clientId = (String) map.get("emailAuthClientId");
        if (clientId == null || clientId.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2016012;
            response.resultMessage = "emailAuthClientId is null";
            finish(response);
            return;
        }
        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2016032;
            response.resultMessage = "emailAuthClientId is invalid format";
            finish(response);
            return;
        }

        if (!request.params.containsKey("accessToken")) {
            Response response = new Response();
            response.resultCode = -2016104;
            response.resultMessage = "accessToken is null";
            finish(response);
            return;
        } else if (!(request.params.get("accessToken") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2016111;
            response.resultMessage = "accessToken is invalid format";
            finish(response);
            return;
        }
        String accessToken = (String) request.params.get("accessToken");
        if(TextUtils.isEmpty(accessToken)) {
            Response response = new Response();
            response.resultCode = -2016104;
            response.resultMessage = "accessToken is empty";
            finish(response);
            return;
        }

        String url = (String) map.get("emailAuthUrl") + "/email/token/refresh";
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("clientId", clientId);
        HttpAsyncTask refresAccessToken = new HttpAsyncTask(url, "POST");
        refresAccessToken.addHeader("Accept", "application/json");
        refresAccessToken.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if(result.getCode() == 65539){
                    Response r = new Response();
                    r.resultCode = -2016007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                }else if(result.getCode() == 65540){
                    Response r = new Response();
                    r.resultCode = -2016008;
                    r.resultMessage = "network timeout";
                    finish(r);
                }else if(result.isSuccess()){
                    try {
                        JSONObject json = new JSONObject(response);
                        int responseRC = json.getInt("resultCode");
                        if (responseRC == 200) {
                            JSONObject data = json.getJSONObject("resultData");
                            String accessToken = data.getString("accessToken");
                            String userKey = data.getString("userKey");
                            Response r;

                            if (TextUtils.isEmpty(accessToken)) {
                                r = new Response();
                                r.resultCode = -2016200;
                                r.resultMessage = "accessToken is null or empty";
                                finish(r);
                            } else if (TextUtils.isEmpty(userKey)) {
                                r = new Response();
                                r.resultCode = -2016212;
                                r.resultMessage = "userKey is null or empty";
                                finish(r);
                            } else if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                r = new Response();
                                r.resultCode = -2016213;
                                r.resultMessage = "userKey is invalid format";
                                finish(r);
                            } else if (!userKey.equals(protocol.getToken().userKey)) {
                                r = new Response();
                                r.resultCode = -2016213;
                                r.resultMessage = "userKey is not match with current userKey";
                                finish(r);
                            } else {
                                Map<String, Object> data2 = new HashMap<>();
                                data2.put("userKey", userKey);
                                data2.put("accessToken", accessToken);

                                r = new Response();
                                r.resultCode = 0;
                                r.resultMessage = "success";
                                r.resultData = data2;
                                finish(r);
                            }
                        } else {
                            Response r = new Response();
                            r.resultCode = responseRC;
                            r.resultMessage = json.getString("resultMessage");
                            finish(r);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Response r = new Response();
                        r.resultCode = -2016003;
                        r.resultMessage = e.getMessage();
                        finish(r);
                    }
                }else {
                    Response r = new Response();
                    r.resultCode = result.getHttpStatusCode();
                    r.resultMessage = result.getMessage();
                    finish(r);
                }
            }
        });
    }

    /** 회원가입 */
    @Deprecated
    private void signUp() {
        // Registers a new account. It combines sendPasswordChangeEmail's config and gameName
        // checks with signIn's encryption of the mail address and password, and POSTs everything
        // to emailAuthUrl + "/email/signup". A 200 reply is handled like the password-change mail:
        // the intervals are adjusted and the verification and authorization codes are returned.
        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthUrl");
        keyset.add("countryCode");
        keyset.add("nmDeviceKey");
        keyset.add("aesKey");
        keyset.add("aesIV");
        keyset.add("gameCode");
        keyset.add("zone");
        keyset.add("version");
        Map<String, Object> map = protocol.getValues(keyset);

        final String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2017011;
            response.resultMessage = "serviceCode is null";
            finish(response);
            return;
        }

        String language = Locale.getDefault().toString();
        if (language.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017017;
            response.resultMessage = "language is null";
            finish(response);
            return;
        }

        final String nmDeviceKey = (String) map.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2017018;
            response.resultMessage = "nmDeviceKey is null";
            finish(response);
            return;
        }

        final String countryCode = (String) map.get("countryCode");
        if (countryCode == null || countryCode.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2017019;
            response.resultMessage = "countryCode is null";
            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2017016;
            response.resultMessage = "mailAddress is null";
            finish(response);
            return;
        } else if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2017036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }
        final String mailAddress = (String) request.params.get("mailAddress");    // 사용자 입력
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2017036;
            response.resultMessage = "mailAddress is invalid format";
            finish(response);
            return;
        }

        if (!request.params.containsKey("password")) {
            Response response = new Response();
            response.resultCode = -2017014;
            response.resultMessage = "password is null";
            finish(response);
            return;
        } else if (!(request.params.get("password") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2017034;
            response.resultMessage = "password is invalid format";
            finish(response);
            return;
        }
        final String password = (String) request.params.get("password"); // 사용자입력
        if (!Pattern.matches(FORMAT_PASSWORD, password)) {
            Response response = new Response();
            response.resultCode = -2017034;
            response.resultMessage = "password is invalid format";
            finish(response);
            return;
        }

        if (!request.params.containsKey("gameName")) {
            Response response = new Response();
            response.resultCode = -2017023;
            response.resultMessage = "gameName is null";
            finish(response);
            return;
        } else if (!(request.params.get("gameName") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2017043;
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }
        final String gameName = (String) request.params.get("gameName");
        if(gameName.length() == 0 || gameName.length() > 30) {
            Response response = new Response();
            response.resultCode = -2017043;
            response.resultMessage = "gameName is invalid format";
            finish(response);
            return;
        }

        final String aesIVStr = (String) map.get("aesIV");  // config
        if (aesIVStr == null || aesIVStr.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2017301;
            response.resultMessage = "iv is null";
            finish(response);
            return;
        }

        final String aesKeyStr = (String) map.get("aesKey"); // config
        if (aesKeyStr == null || aesKeyStr.equals("NotFound")) {
            Response response = new Response();
            response.resultCode = -2017302;
            response.resultMessage = "key is null";
            finish(response);
            return;
        }

        byte[] iv = null;
        try {
            iv = Base64.decode(aesIVStr, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (iv == null || iv.length == 0) {
            Response response = new Response();
            response.resultCode = -2017303;
            response.resultMessage = "iv base64 format error";
            finish(response);
            return;
        }

        byte[] key = null;
        try {
            key = Base64.decode(aesKeyStr, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (key == null || key.length == 0) {
            Response response = new Response();
            response.resultCode = -2017304;
            response.resultMessage = "key base64 format error";
            finish(response);
            return;
        }

        // Unlike sendPasswordChangeEmail, which sends the address in plain form, signup sends the
        // encrypted address and password in the same Base64 form as signIn. A failure from encrypt
        // gives -2017305.
        String encryptedMailAddress = encrypt(key, iv, mailAddress);
        if (TextUtils.isEmpty(encryptedMailAddress)) {
            Response response = new Response();
            response.resultCode = -2017305;
            response.resultMessage = "mailAddress encrypt fail";
            finish(response);
            return;
        }

        String encryptedPassword = encrypt(key, iv, password);
        if (TextUtils.isEmpty(encryptedPassword)) {
            Response response = new Response();
            response.resultCode = -2017305;
            response.resultMessage = "password encrypt fail";
            finish(response);
            return;
        }

        String gameCode = (String) map.get("gameCode");                // config
        String zone = (String) map.get("zone");                      // config
        String core = (String) map.get("version");              // config

        String url = (String) map.get("emailAuthUrl") + "/email/signup";
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", encryptedMailAddress);
        params.put("language", language);
        params.put("countryCode", countryCode);
        params.put("nmDeviceKey", nmDeviceKey);
        params.put("gameName", gameName);
        params.put("password", encryptedPassword);
        params.put("gameCode", gameCode);
        params.put("zone", zone);
        params.put("core", core);
        HttpAsyncTask signUp = new HttpAsyncTask(url, "POST");
        signUp.addHeader("Accept", "application/json");
        signUp.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.getCode() == 65539) {
                    Response r = new Response();
                    r.resultCode = -2017007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                } else if (result.getCode() == 65540) {
                    Response r = new Response();
                    r.resultCode = -2017008;
                    r.resultMessage = "network timeout";
                    finish(r);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");
                            if (responseRC == 200) {
                                JSONObject data = json.getJSONObject("resultData");
                                int expiredInterval = data.getInt("expiredInterval");
                                int refreshInterval = data.getInt("refreshInterval");
                                String verificationCode = data.getString("verificationCode");
                                String authorizationCode = data.getString("authorizationCode");

                                // The same adjustments as in sendPasswordChangeEmail: the expired
                                // interval is divided by 1000 with a fallback of 600 below 1, and
                                // the refresh interval is multiplied by 60 with a fallback of 60
                                // outside 0 to 120.
                                expiredInterval = expiredInterval / 1000;

                                if (expiredInterval < 1) {
                                    expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                                }

                                refreshInterval = refreshInterval * 60;

                                if (refreshInterval < MIN_REFRESH_INTERVAL || refreshInterval > MAX_REFRESH_INTERVAL) {
                                    refreshInterval = DEFAULT_REFRESH_INTERVAL;
                                }

                                Response r = new Response();
                                if (TextUtils.isEmpty(verificationCode)) {
                                    r.resultCode = -2017204;
                                    r.resultMessage = "verificationCode is null or empty";
                                } else if (TextUtils.isEmpty(authorizationCode)) {
                                    r.resultCode = -2017220;
                                    r.resultMessage = "authorizationCode is null or empty";
                                } else if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                    r.resultCode = -2017221;
                                    r.resultMessage = "authorizationCode is invalid format";
                                } else {
                                    Map<String, Object> responseMap = new HashMap<>();
                                    responseMap.put("expiredInterval", expiredInterval);
                                    responseMap.put("refreshInterval", refreshInterval);
                                    responseMap.put("verificationCode", verificationCode);
                                    responseMap.put("authorizationCode", authorizationCode);
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = responseMap;
                                }

                                // 이벤트 로그세팅
                                EmailAuthLog.sendEmail(1, authorizationCode);

                                // The sendEmail event just above runs with 1 before this finish,
                                // whether or not r holds a validation error, because it sits
                                // outside the if/else chain.
                                finish(r);
                            } else {
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");

                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2017003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    }else {
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /**
     * Opens the login web page on the UI thread and turns its result into a token. activity must
     * be non-null when this runs; authenticateWithUI checks that before calling. Every listener
     * branch ends in finish and logs an EmailAuthLog.signIn event with the same trackingId used in
     * the page URL.
     */
    private void showAuthenticate(String url, final String trackingId) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session's common cookies are installed for the activity before the web view
                // opens, so they are in place when the page loads.
                Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                EmailAuthViewListener listener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        // Only resultCode 0 is read as a completed login; any other code is
                        // reported as a user cancel further down. On 0 the page's resultData
                        // supplies every token field as a String, including expiresIn.
                        if (response.resultCode == 0) {
                            String mailAddress = (String) response.resultData.get("emailAddress");
                            String accessToken = (String) response.resultData.get("accessToken");
                            String refreshToken = (String) response.resultData.get("refreshToken");
                            String userKey = (String) response.resultData.get("userKey");
                            String loginType = (String) response.resultData.get("loginType");
                            String expiresInString = (String) response.resultData.get("expiresIn");

                            // expiresIn stays -1 when the string is null or not a number, so the
                            // later expiresIn <= 0 check rejects it. For example "3600" parses to
                            // 3600, while "" or "1h" stay at -1.
                            int expiresIn = -1;
                            try {
                                expiresIn = Integer.parseInt(expiresInString);
                            } catch (NumberFormatException e) {}

                            // Each failure logs its own code and parses loginType for the event.
                            // When loginType is not a number, only the event log is skipped and a
                            // stack trace is printed; finish still runs. The first failing check
                            // wins, in the order of access token, refresh token, user key, mail
                            // address and expiry.
                            if (TextUtils.isEmpty(accessToken)) {
                                Response r = new Response();
                                r.resultCode = -2021200;
                                r.resultMessage = "accessToken is null or empty";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else if (TextUtils.isEmpty(refreshToken)) {
                                Response r = new Response();
                                r.resultCode = -2021222;
                                r.resultMessage = "refreshToken is null or empty";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else if (TextUtils.isEmpty(userKey)) {
                                Response r = new Response();
                                r.resultCode = -2021212;
                                r.resultMessage = "userKey is null or empty";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else if(!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                Response r = new Response();
                                r.resultCode = -2021213;
                                r.resultMessage = "userKey is invalid format";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else if (TextUtils.isEmpty(mailAddress)) {
                                Response r = new Response();
                                r.resultCode = -2021216;
                                r.resultMessage = "mailAddress is null or empty";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                                Response r = new Response();
                                r.resultCode = -2021217;
                                r.resultMessage = "mailAddress is invalid format";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else if (expiresIn <= 0) {
                                Response r = new Response();
                                r.resultCode = -2021223;
                                r.resultMessage = "expiresIn is invalid format";
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                EmailAuthLogger.d("[AUTHENTICATE] " + r);
                                finish(r);
                            } else {
                                // expiresIn from the page is relative, and it is stored as an
                                // absolute time in seconds. At 1,000,000 seconds with "3600" the
                                // token expires at 1,003,600, and that absolute value is also
                                // returned in the Response. The access token, user key, expiry,
                                // address and refresh token are then saved so refreshToken can use
                                // the refresh token later.
                                EmailAuthToken emailAuthToken = protocol.getToken();
                                emailAuthToken.accessToken = accessToken;
                                emailAuthToken.expiresIn = (Utils.getCurrentTimeMillis() / 1000) + expiresIn;
                                emailAuthToken.userKey = userKey;

                                EmailAuthDataManager.setAccessToken(protocol.getApplicationContext(), accessToken);
                                EmailAuthDataManager.setUserKey(protocol.getApplicationContext(), userKey);
                                EmailAuthDataManager.setExpiresIn(protocol.getApplicationContext(), emailAuthToken.expiresIn);
                                EmailAuthDataManager.setEmailAddress(protocol.getApplicationContext(), mailAddress);
                                EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);

                                Map<String, Object> data = new HashMap<>();
                                data.put("accessToken", emailAuthToken.accessToken);
                                data.put("userKey", emailAuthToken.userKey);
                                data.put("expiresIn", emailAuthToken.expiresIn);

                                Response r = new Response();
                                r.resultCode = 0;
                                r.resultMessage = "success";
                                r.resultData = data;
                                try {
                                    EmailAuthLog.signIn(r.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                finish(r);
                            }
                        }else{
                            // Any non-zero result from the page is reported as -2021004, whatever
                            // the page returned. The event is logged with loginType 4 because no
                            // loginType is read on this path.
                            Response r = new Response();
                            r.resultCode = -2021004;
                            r.resultMessage = "user cancel";
                            EmailAuthLog.signIn(r.resultCode, 4, trackingId);
                            finish(r);
                        }
                    }
                };

                // Action 21 tells showWebView to use the -2021003 code when the web view fails
                // with the activity error.
                showWebView(url, trackingId, 21, listener);
            }
        });
    }

    /**
     * Registers the listener with EmailAuthV2Impl's singleton, then shows the EmailAuthContents
     * page. Only the CLOSED and FAILED states are acted on. The action number picks the error code
     * used when the activity is unavailable.
     */
    private void showWebView(String url, final String trackingId, final int action, final EmailAuthViewListener listener){
        // The listener is stored on the shared EmailAuthV2Impl instance before the page is shown,
        // and it replaces whatever listener was stored there before.
        EmailAuthV2Impl.getInstance().setEmailAuthViewListener(listener);
        WebView.contents(new EmailAuthContents(url, trackingId))
                .listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState state, WebViewResult result) {
                        if(state == WebViewState.CLOSED || state == WebViewState.FAILED){
                            Response response = new Response();
                            // A FAILED state carrying -6500010 finishes directly with "Activity is
                            // null or finishing" and never calls the listener. Action 21 gets
                            // -2021003 and 22 gets -2022003. Every other action, which in practice
                            // is 23 from showSetRecoveryEmail, gets -2023003.
                            if(state == WebViewState.FAILED && result.getResultCode() == -6500010){
                                switch (action) {
                                    case 21:
                                        response.resultCode = -2021003;
                                        response.resultMessage = "Activity is null or finishing";
                                        EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                                        EmailAuthLogger.d("[AUTHENTICATE] " + response);
                                        break;
                                    case 22:
                                        response.resultCode = -2022003;
                                        response.resultMessage = "Activity is null or finishing";
                                        EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                                        EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
                                        break;
                                    default:
                                        response.resultCode = -2023003;
                                        response.resultMessage = "Activity is null or finishing";
                                        EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                                        EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
                                        break;
                                }
                                finish(response);
                            }else {
                                // In every other CLOSED or FAILED case the web view's code,
                                // message and, when it is a Map, its data are copied into a
                                // Response. The listener decides how that becomes the final
                                // result.
                                response.resultCode = result.getResultCode();
                                response.resultMessage = result.getMessage();
                                Object resultData = result.getData();
                                if (resultData instanceof Map) {
                                    try {
                                        response.resultData = ((Map<String, Object>) resultData);
                                    } catch (ClassCastException e) {
                                    }
                                }
                                listener.onResult(response);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Starts the login flow. It checks the activity, game session and config, and builds the login
     * page URL. If the shared token is still valid it tries a silent refresh first and opens the
     * page only when that refresh fails. The trackingId is a random UUID without hyphens in upper
     * case, 32 hex characters, and it goes into both the URL and every event log.
     */
    private void authenticateWithUI() {
        String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthClientId");
        keyset.add("emailAuthViewUrl");
        keyset.add("gameCode");
        keyset.add("countryCode");
        keyset.add("nmDeviceKey");
        Map<String, Object> map = protocol.getValues(keyset);

        // No config value is used until an Activity exists; without one the web view cannot be
        // shown and the flow ends with -2021013.
        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2021013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        // The email login also requires a game token in the current session; an empty one ends the
        // flow with -2021002 before any config is checked.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Response response = new Response();
            response.resultCode = -2021002;
            response.resultMessage = "not authenticated";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        String clientId = (String) map.get("emailAuthClientId");
        if (clientId == null || clientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021012;
            response.resultMessage = "emailAuthClientId is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2021032;
            response.resultMessage = "emailAuthClientId is invalid format";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        // Unlike the deprecated flows, the UI flows reject an empty locale string and do not
        // compare it with the NotFound marker.
        String language = Locale.getDefault().toString();
        if(TextUtils.isEmpty(language)) {
            Response response = new Response();
            response.resultCode = -2021017;
            response.resultMessage = "language is null or empty";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) map.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021018;
            response.resultMessage = "nmDeviceKey is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        String countryCode = (String) map.get("countryCode");
        if (countryCode == null || countryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021019;
            response.resultMessage = "countryCode is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        String gameCode = (String) map.get("gameCode");
        if (gameCode == null || gameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021020;
            response.resultMessage = "gameCode is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        String emailAuthViewUrl = (String) map.get("emailAuthViewUrl");
        if (emailAuthViewUrl == null || emailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021021;
            response.resultMessage = "emailAuthViewUrl is null or empty";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        // A missing serviceCode would make urlEncoding throw, because URLEncoder.encode rejects
        // null.
        String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021011;
            response.resultMessage = "serviceCode is null";
            EmailAuthLog.signIn(response.resultCode, 4, trackingId);
            EmailAuthLogger.d("[AUTHENTICATE] " + response);
            finish(response);
            return;
        }

        // Every value is form-encoded with urlEncoding, so a space becomes "+" and "@" becomes
        // "%40". The checks above guarantee that none of the values is null.
        String showUrl = emailAuthViewUrl + "/emailauth/login?";
        showUrl += "language=" + urlEncoding(language);
        showUrl += "&serviceCode=" + urlEncoding(serviceCode);
        showUrl += "&gameCode=" + urlEncoding(gameCode);
        showUrl += "&nmDeviceKey=" + urlEncoding(nmDeviceKey);
        showUrl += "&clientId=" + urlEncoding(clientId);
        showUrl += "&countryCode=" + urlEncoding(countryCode);
        showUrl += "&trackingId=" + urlEncoding(trackingId);

        // A valid session skips the login page and runs a nested REFRESH_TOKEN executor on the
        // same protocol instead.
        final EmailAuthToken emailAuthToken = protocol.getToken();
        if(!emailAuthToken.isSessionValid()) {
            Log.d(TAG, "emailAuthToken is invalid. show Login UI");
            showAuthenticate(showUrl, trackingId);
        }else {
            final String loginUrl = showUrl;
            Request request = new Request();
            request.action = Executor.REFRESH_TOKEN;
            request.callback = new Callback() {
                @Override
                public void onReceived(Response response) {
                    // A successful refresh finishes this flow with the refresh Response, which
                    // carries userKey and accessToken but no expiresIn, unlike a login through the
                    // page.
                    if (response.resultCode == 0) {
                        EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                        finish(response);
                    } else {
                        // The in-memory token is cleared before the login page opens, so a later
                        // isSessionValid check does not see the stale session. The values saved
                        // through EmailAuthDataManager are not cleared here.
                        protocol.getToken().accessToken = "";
                        protocol.getToken().expiresIn = 0L;
                        protocol.getToken().userKey = "";
                        showAuthenticate(loginUrl, trackingId);
                    }
                }
            };
            // The nested executor calls this callback before it releases itself through
            // protocol.finish. This executor finishes only after the nested callback has finished
            // it or the login page has returned a result.
            new Executor(request, protocol).execute();
        }
    }

    /**
     * Shows an account-management page on the UI thread for action 22 or 23. Whatever result the
     * page returns through the listener, the caller receives resultCode 0 with "closed". Only the
     * activity failure in showWebView reports an error.
     */
    private void showSetAccount(String url, final String trackingId, final int action) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                EmailAuthViewListener listener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        Response r = new Response();
                        r.resultCode = 0;
                        r.resultMessage = "closed";
                        finish(r);
                    }
                };

                showWebView(url, trackingId, action, listener);
            }
        });
    }

    /**
     * Opens the account-management page for an existing email login. After the activity, game
     * session and config checks it requires a valid shared token. Unlike authenticateWithUI it
     * does not attempt a refresh and fails with -2022104 instead.
     */
    private void setAccountWithUI() {
        String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthViewUrl");
        keyset.add("gameCode");
        keyset.add("nmDeviceKey");
        Map<String, Object> map = protocol.getValues(keyset);

        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2022013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Response response = new Response();
            response.resultCode = -2022002;
            response.resultMessage = "not authenticated";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        String language = Locale.getDefault().toString();
        if(TextUtils.isEmpty(language)) {
            Response response = new Response();
            response.resultCode = -2022017;
            response.resultMessage = "language is null or empty";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) map.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022018;
            response.resultMessage = "nmDeviceKey is null";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        String gameCode = (String) map.get("gameCode");
        if (gameCode == null || gameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022020;
            response.resultMessage = "gameCode is null";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        String emailAuthViewUrl = (String) map.get("emailAuthViewUrl");
        if (emailAuthViewUrl == null || emailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022021;
            response.resultMessage = "emailAuthViewUrl is null or empty";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        final EmailAuthToken emailAuthToken = protocol.getToken();
        if(!emailAuthToken.isSessionValid()) {
            Response response = new Response();
            response.resultCode = -2022104;
            response.resultMessage = "not authenticated EmailAuth";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022011;
            response.resultMessage = "serviceCode is null";
            EmailAuthLogger.d("[ACCOUNT_SETTING] " + response);
            finish(response);
            return;
        }

        // The current access token is placed in the page URL as a form-encoded query parameter,
        // next to the locale, service code, device key, game code and trackingId.
        String showUrl = emailAuthViewUrl + "/emailauth/manage?";
        showUrl += "language=" + urlEncoding(language);
        showUrl += "&serviceCode=" + urlEncoding(serviceCode);
        showUrl += "&nmDeviceKey=" + urlEncoding(nmDeviceKey);
        showUrl += "&accessToken=" + urlEncoding(emailAuthToken.accessToken);
        showUrl += "&gameCode=" + urlEncoding(gameCode);
        showUrl += "&trackingId=" + urlEncoding(trackingId);

        showSetAccount(showUrl, trackingId, 22);
    }

    /**
     * Shows a native dialog pre-filled with the saved email address. If the user accepts, it opens
     * the manage page as action 23; any other result finishes with 0 and "closed". If the activity
     * is finishing, the dialog is not shown and the flow fails with -2023003.
     */
    private void showSetRecoveryEmail(String url, final String trackingId) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        final String finalUrl = url;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String emailAddress = EmailAuthDataManager.getEmailAddress(protocol.getApplicationContext());
                RecoveryEmailDialog dialog = new RecoveryEmailDialog(activity, android.R.style.Theme_Material_NoActionBar, emailAddress, new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        // resultCode 0 from the dialog hands off to showSetAccount, which runs its
                        // own runOnUiThread and reports the page's outcome. That finish happens
                        // only once the manage page closes.
                        if (response.resultCode == 0) {
                            showSetAccount(finalUrl, trackingId, 23);
                        } else {
                            Response r = new Response();
                            r.resultCode = 0;
                            r.resultMessage = "closed";
                            finish(r);
                        }
                    }
                });
                if(!activity.isFinishing()) {
                    // The window is made not focusable while show runs and becomes focusable again
                    // right after. The dialog therefore does not take input focus during the show
                    // call itself.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    Response response = new Response();
                    response.resultCode = -2023003;
                    response.resultMessage = "Activity is null or finishing";
                    EmailAuthLog.signIn(response.resultCode, 4, trackingId);
                    EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
                    finish(response);
                }
            }
        });
    }

    /**
     * Offers a recovery email at most once per interval for a user who has none. It checks config,
     * a valid shared token and the saved "already registered" flag. A nested GET_ACCOUNT call then
     * shows whether a recovery address exists, and the dialog opens only when none exists and the
     * configured hours have passed since it was last shown.
     */
    private void setRecoveryEmailWithUI() {
        String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        Set<String> keyset = new HashSet<>();
        keyset.add("serviceCode");
        keyset.add("emailAuthViewUrl");
        keyset.add("nmDeviceKey");
        keyset.add("gameCode");
        keyset.add("showRecoveryEmail");
        keyset.add("recoveryEmailIntervalHour");
        Map<String, Object> map = protocol.getValues(keyset);

        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2023013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Response response = new Response();
            response.resultCode = -2023002;
            response.resultMessage = "not authenticated";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        // A value that is not a Boolean, such as null or "NotFound", counts as false.
        Object showRecoveryEmailValue = map.get("showRecoveryEmail");
        boolean showRecoveryEmail = showRecoveryEmailValue instanceof Boolean && (Boolean) showRecoveryEmailValue;
        if(!showRecoveryEmail){
            Response response = new Response();
            response.resultCode = -2023403;
            response.resultMessage = "showRecoveryEmail setting is false";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        // The language check follows the config flag, so a disabled showRecoveryEmail returns
        // -2023403 even when the locale string is empty.
        String language = Locale.getDefault().toString();
        if(TextUtils.isEmpty(language)) {
            Response response = new Response();
            response.resultCode = -2023017;
            response.resultMessage = "language is null or empty";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) map.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023018;
            response.resultMessage = "nmDeviceKey is null";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        String gameCode = (String) map.get("gameCode");
        if (gameCode == null || gameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023020;
            response.resultMessage = "gameCode is null";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        String emailAuthViewUrl = (String) map.get("emailAuthViewUrl");
        if (emailAuthViewUrl == null || emailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023021;
            response.resultMessage = "emailAuthViewUrl is null or empty";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        String serviceCode = (String) map.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023011;
            response.resultMessage = "serviceCode is null";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        final EmailAuthToken emailAuthToken = protocol.getToken();
        if(!emailAuthToken.isSessionValid()) {
            Response response = new Response();
            response.resultCode = -2023104;
            response.resultMessage = "not authenticated EmailAuth";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        // The saved flag is kept per user key. Once a flow has seen a registered recovery address,
        // later calls stop here with -2023401 without any network request.
        if(EmailAuthDataManager.getRecoveryEmailStatus(protocol.getApplicationContext(), emailAuthToken.userKey)) {
            Response response = new Response();
            response.resultCode = -2023401;
            response.resultMessage = "recovery email already registered";
            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
            finish(response);
            return;
        }

        // The callback below is an anonymous class, so it needs final or effectively final copies
        // of these locals. map, serviceCode and trackingId are captured the same way.
        final String viewUrl = emailAuthViewUrl;
        final String lang = language;
        final String deviceKey = nmDeviceKey;
        final String code = gameCode;
        // The nested GET_ACCOUNT executor runs on the same protocol and therefore sees the token
        // checked above; its Response decides what happens next.
        Request request = new Request();
        request.action = Executor.GET_ACCOUNT;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response.resultCode == 0) {
                    // getAccount fills subMailAddress with optString, so a missing field arrives
                    // as "". A non-empty value saves the registered flag for this user key, so
                    // later calls stop at the saved-flag check.
                    if(!TextUtils.isEmpty((String)response.resultData.get("subMailAddress"))) {
                        EmailAuthDataManager.setRecoveryEmailStatus(protocol.getApplicationContext(), emailAuthToken.userKey, true);
                        Response r = new Response();
                        r.resultCode = -2023401;
                        r.resultMessage = "recovery email already registered";
                        EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + r);
                        finish(r);
                    } else {
                        // A missing or non-Integer config value ends the call with an error.
                        Object intervalValue = map.get("recoveryEmailIntervalHour");
                        if (!(intervalValue instanceof Integer)) {
                            Response r = new Response();
                            r.resultCode = -2023403;
                            r.resultMessage = "recoveryEmailIntervalHour setting is null";
                            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + r);
                            finish(r);
                            return;
                        }
                        // The interval is read only after the account lookup. A missing or
                        // non-Integer value therefore costs one network call before failing with
                        // -2023403.
                        int recoveryEmailIntervalHour = (Integer) intervalValue;
                        long lastShownRecoveryEmail = EmailAuthDataManager.getLastShownRecoveryEmail(protocol.getApplicationContext(), emailAuthToken.userKey);
                        long currentTime = Utils.getCurrentTimeMillis() / 1000;
                        // The hours are multiplied by the long 3600L, so the product is computed
                        // as a long. With an interval of 24 and a last-shown time of 1,000,000
                        // seconds, the dialog stays blocked while the current time is below
                        // 1,086,400.
                        if(currentTime < lastShownRecoveryEmail + (recoveryEmailIntervalHour * 3600L)) {
                            Response r = new Response();
                            r.resultCode = -2023402;
                            r.resultMessage = "it's not accessible time";
                            EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + r);
                            finish(r);
                        }else {
                            // The time is saved before the dialog opens, so a dialog that is
                            // closed without action still starts a new interval.
                            EmailAuthDataManager.setLastShownRecoveryEmail(protocol.getApplicationContext(), emailAuthToken.userKey, currentTime);

                            String manageUrl = viewUrl + "/emailauth/manage?";
                            manageUrl += "language=" + urlEncoding(lang);
                            manageUrl += "&serviceCode=" + urlEncoding(serviceCode);
                            manageUrl += "&nmDeviceKey=" + urlEncoding(deviceKey);
                            manageUrl += "&gameCode=" + urlEncoding(code);
                            manageUrl += "&accessToken=" + urlEncoding(emailAuthToken.accessToken);
                            manageUrl += "&trackingId=" + urlEncoding(trackingId);

                            showSetRecoveryEmail(manageUrl, trackingId);
                        }
                    }
                } else if(response.resultCode < 0){
                    // map the account lookup error onto this action's error range
                    Response r = new Response();
                    // Java's % keeps the sign, so a GET_ACCOUNT code keeps its last three digits
                    // in this action's range. -2098104 % 1000 is -104, and -104 - 2023000 gives
                    // -2023104. Likewise -2098007 becomes -2023007.
                    r.resultCode = response.resultCode % 1000 - 2023000;
                    r.resultMessage = response.resultMessage;
                    EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + r);
                    finish(r);
                }else {
                    EmailAuthLogger.d("[SET_RECOVERY_EMAIL] " + response);
                    finish(response);
                }
            }
        };
        new Executor(request, protocol).execute();
    }

    /**
     * Renews the shared token at gatewayUrl + "/" + accessTokenPath with the configured client id
     * and device key. It checks that the token held in memory is complete and not expired. It
     * sends the saved refresh token, or the access token when none is saved, and on success
     * replaces the token in memory and in storage.
     */
    private void refreshToken() {
        Set<String> keyset = new HashSet<>();
        keyset.add("emailAuthClientId");
        keyset.add("nmDeviceKey");
        keyset.add("gatewayUrl");
        keyset.add("accessTokenPath");
        Map<String, Object> map = protocol.getValues(keyset);

        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2099013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }

        String clientId = (String) map.get("emailAuthClientId");
        if (clientId == null || clientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099012;
            response.resultMessage = "emailAuthClientId is null";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2099032;
            response.resultMessage = "emailAuthClientId is invalid format";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) map.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099018;
            response.resultMessage = "nmDeviceKey is null";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }

        String path = (String) map.get("accessTokenPath");
        if (path == null || path.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099023;
            response.resultMessage = "accessTokenPath is null or empty";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }

        // These checks read the in-memory token, not storage. An empty access token gives
        // -2099104, an empty user key gives -2099105, and a malformed key gives -2099112.
        final EmailAuthToken emailAuthToken = protocol.getToken();
        if(TextUtils.isEmpty(emailAuthToken.accessToken)) {
            Response response = new Response();
            response.resultCode = -2099104;
            response.resultMessage = "accessToken is null or empty";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }
        if(TextUtils.isEmpty(emailAuthToken.userKey)) {
            Response response = new Response();
            response.resultCode = -2099105;
            response.resultMessage = "userKey is null or empty";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }
        if(!Pattern.matches(FORMAT_USER_KEY, emailAuthToken.userKey)) {
            Response response = new Response();
            response.resultCode = -2099112;
            response.resultMessage = "userKey is invalid format";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }
        if(emailAuthToken.expiresIn <= 0) {
            Response response = new Response();
            response.resultCode = -2099113;
            response.resultMessage = "expiresIn is invalid format";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }
        // Compares whole seconds against the absolute expiry. With expiresIn at 1,003,600, a call
        // at 1,003,601 fails with -2099114, while a call at exactly 1,003,600 still proceeds.
        if(Utils.getCurrentTimeMillis() / 1000 > emailAuthToken.expiresIn) {
            Response response = new Response();
            response.resultCode = -2099114;
            response.resultMessage = "EmailAuthToken expired";
            EmailAuthLogger.d("[INTERNAL_REFRESH_TOKEN] " + response);
            finish(response);
            return;
        }

        String refreshToken = EmailAuthDataManager.getRefreshToken(protocol.getApplicationContext());

        String url = (String) map.get("gatewayUrl") + "/" + path;
        url = normalizeUrl(url);

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("device_key", nmDeviceKey);
        params.put("grant_type", "refresh_token");
        // Without a saved refresh token, the current access token is sent instead and marked with
        // token_type "jwt". With a saved refresh token, token_type is left out.
        if(TextUtils.isEmpty(refreshToken)) {
            Log.d(TAG, "refreshToken is null or empty. use accessToken.");
            params.put("token", emailAuthToken.accessToken);
            params.put("token_type", "jwt");
        }else {
            params.put("token", refreshToken);
        }

        HttpAsyncTask refresAccessTokenTask = new HttpAsyncTask(url, "POST");
        refresAccessTokenTask.addHeader("Accept", "application/json");
        refresAccessTokenTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.getCode() == 65539) {
                    Response r = new Response();
                    r.resultCode = -2099007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                } else if (result.getCode() == 65540) {
                    Response r = new Response();
                    r.resultCode = -2099008;
                    r.resultMessage = "network timeout";
                    finish(r);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt defaults to 0, so a reply without errorCode is read as
                            // success and must then carry all four token fields, or getString and
                            // getInt throw into the -2099003 branch.
                            int errorCode = json.optInt("errorCode", 0);

                            if(errorCode == 0) {
                                // 성공
                                String newAccessToken = json.getString("access_token");
                                String newRefreshToken = json.getString("refresh_token");
                                String newUserKey = json.getString("user_key");
                                // expires_in is taken as a number of seconds from now; a value of
                                // 0 or below is rejected further down with -2099223.
                                int expiresIn = json.getInt("expires_in");

                                Response r;
                                if(TextUtils.isEmpty(newAccessToken)) {
                                    r = new Response();
                                    r.resultCode = -2099200;
                                    r.resultMessage = "accessToken is null or empty";
                                    finish(r);
                                } else if(TextUtils.isEmpty(newRefreshToken)) {
                                    r = new Response();
                                    r.resultCode = -2099222;
                                    r.resultMessage = "refreshToken is null or empty";
                                    finish(r);
                                } else if(TextUtils.isEmpty(newUserKey)) {
                                    r = new Response();
                                    r.resultCode = -2099212;
                                    r.resultMessage = "userKey is null or empty";
                                    finish(r);
                                } else if(!Pattern.matches(FORMAT_USER_KEY, newUserKey)) {
                                    r = new Response();
                                    r.resultCode = -2099213;
                                    r.resultMessage = "userKey is invalid format";
                                    finish(r);
                                } else if(!newUserKey.equals(protocol.getToken().userKey)) {
                                    r = new Response();
                                    r.resultCode = -2099213;
                                    r.resultMessage = "userKey is not match with current userKey";
                                    finish(r);
                                } else if(expiresIn <= 0) {
                                    r = new Response();
                                    r.resultCode = -2099223;
                                    r.resultMessage = "expiresIn is invalid";
                                    finish(r);
                                } else {
                                    // The in-memory token gets an absolute expiry of now plus
                                    // expires_in. The new refresh token, user key, access token
                                    // and expiry are saved so later refreshes use the new refresh
                                    // token.
                                    EmailAuthToken emailAuthToken = protocol.getToken();
                                    emailAuthToken.accessToken = newAccessToken;
                                    emailAuthToken.expiresIn = (Utils.getCurrentTimeMillis() / 1000) + expiresIn;
                                    emailAuthToken.userKey = newUserKey;

                                    EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), newRefreshToken);
                                    EmailAuthDataManager.setUserKey(protocol.getApplicationContext(), emailAuthToken.userKey);
                                    EmailAuthDataManager.setAccessToken(protocol.getApplicationContext(), emailAuthToken.accessToken);
                                    EmailAuthDataManager.setExpiresIn(protocol.getApplicationContext(), emailAuthToken.expiresIn);

                                    // The success Response carries only the user key and access
                                    // token. Callers that need the expiry read it from the shared
                                    // token.
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("userKey", newUserKey);
                                    data.put("accessToken", newAccessToken);

                                    r = new Response();
                                    r.resultCode = 0;
                                    r.resultMessage = "success";
                                    r.resultData = data;
                                    finish(r);
                                }
                            } else{
                                // 실패
                                // error_description
                                Response r = new Response();
                                // The server's errorCode becomes the result code as is. A reply
                                // without error_description throws and ends in -2099003 instead.
                                r.resultCode = errorCode;
                                r.resultMessage = json.getString("error_description");
                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2099003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    } else{
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /**
     * Fetches account details for the current session from gatewayUrl + "/" + profilePath, sending
     * only the shared access token. It copies the reply fields into the Response without
     * validating them. setRecoveryEmailWithUI uses the subMailAddress field.
     */
    private void getAccount() {
        Set<String> keyset = new HashSet<>();
        keyset.add("gatewayUrl");
        keyset.add("profilePath");
        Map<String, Object> map = protocol.getValues(keyset);

        String profilePath = (String) map.get("profilePath");
        if(profilePath == null || profilePath.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2098022;
            response.resultMessage = "profilePath is null or empty";
            finish(response);
            return;
        }

        // isSessionValid is defined on EmailAuthToken; a session it rejects ends here with
        // -2098104 before any request is made.
        final EmailAuthToken emailAuthToken = protocol.getToken();
        if(!emailAuthToken.isSessionValid()) {
            Response response = new Response();
            response.resultCode = -2098104;
            response.resultMessage = "not authenticated EmailAuth";
            finish(response);
            return;
        }

        String url = (String) map.get("gatewayUrl") + "/" + profilePath;
        url = normalizeUrl(url);

        Map<String, String> params = new HashMap<>();
        params.put("accessToken", protocol.getToken().accessToken);

        HttpAsyncTask refresAccessTokenTask = new HttpAsyncTask(url, "POST");
        refresAccessTokenTask.addHeader("Accept", "application/json");
        refresAccessTokenTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.getCode() == 65539) {
                    Response r = new Response();
                    r.resultCode = -2098007;
                    r.resultMessage = "network unavailable";
                    finish(r);
                } else if (result.getCode() == 65540) {
                    Response r = new Response();
                    r.resultCode = -2098008;
                    r.resultMessage = "network timeout";
                    finish(r);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int responseRC = json.getInt("resultCode");

                            if (responseRC == 200) {
                                JSONObject data = json.getJSONObject("resultData");
                                // optString turns each missing field into "". The Response
                                // therefore always holds all four keys, and an absent recovery
                                // address looks the same as an empty one.
                                String userKey = data.optString("userKey");
                                String mailAddress = data.optString("mailAddress");
                                String subMailAddress = data.optString("subMailAddress");
                                String passwordYn = data.optString("passwordYn");

                                Map<String, Object> data2 = new HashMap<>();
                                data2.put("userKey", userKey);
                                data2.put("mailAddress", mailAddress);
                                data2.put("subMailAddress", subMailAddress);
                                data2.put("passwordYn", passwordYn);

                                Response r = new Response();
                                r.resultCode = 0;
                                r.resultMessage = "success";
                                r.resultData = data2;
                                finish(r);
                            } else {
                                Response r = new Response();
                                r.resultCode = responseRC;
                                r.resultMessage = json.getString("resultMessage");
                                finish(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Response r = new Response();
                            r.resultCode = -2098003;
                            r.resultMessage = e.getMessage();
                            finish(r);
                        }
                    } else{
                        Response r = new Response();
                        r.resultCode = result.getHttpStatusCode();
                        r.resultMessage = result.getMessage();
                        finish(r);
                    }
                }
            }
        });
    }

    /**
     * Encrypts value with AES in CBC mode with PKCS7 padding and returns the ciphertext as Base64
     * without line breaks. Any exception, such as an unusable key or IV length, is caught and
     * returns null, which the callers test with TextUtils.isEmpty. value.getBytes uses the
     * platform default charset.
     */
    private String encrypt(byte[] key, byte[] iv, String value) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Form-encodes with URLEncoder in UTF-8, so "a b@c" becomes "a+b%40c" and "en_US" is
     * unchanged. "" is returned only if UTF-8 were reported as unsupported. Callers must not pass
     * null.
     */
    private String urlEncoding(String str){
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Delivers the Response before releasing the executor. The callback therefore runs, including
     * any nested executor or UI it starts, while this instance is still held by the protocol. A
     * missing callback is only logged, and protocol.finish runs in both cases.
     */
    private void finish(Response response) {
        if (request.callback == null) {
            Log.w(TAG, "callback is null");
        } else {
            Log.d(TAG, "[finish] Response code: " + response.resultCode + ", message: " + response.resultMessage);
            request.callback.onReceived(response);
        }

        protocol.finish(this);
    }

    /**
     * Falls back to the original string on a URISyntaxException, so a malformed gateway URL is
     * still sent as built rather than failing here.
     */
    private String normalizeUrl(String url) {
        try {
            URI uri = new URI(url).normalize();
            return uri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * The contract each Executor depends on. getValues supplies config, getToken returns the one
     * token object that all executors mutate, getApplicationContext is used for storage, and
     * finish is called once the Response has been delivered. Its int result is ignored here.
     */
    interface ExecutorProtocol {
        int finish(Executor executor);

        EmailAuthToken getToken();

        /**
         * Returns a map for the requested keys. Executor treats both a null value and the NotFound
         * marker as missing, and casts the other values to the type it expects.
         */
        Map<String, Object> getValues(Set<String> keyset);

        Context getApplicationContext();
    }

    /**
     * Receives the outcome of a web view page or the recovery-email dialog. showWebView calls it
     * with the page's code, message and data, and the implementations above turn that into the
     * final finish.
     */
    public interface EmailAuthViewListener {
        void onResult(Response response);
    }
}
