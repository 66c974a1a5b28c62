/*
 * Acts as the email-authentication channel plugin, a single instance that wraps an EmailAuthAPI
 * behind the host's channel, request and deep-link interfaces. checkConfiguration reads the client
 * ID from manifest meta-data, and onCreatedSession then builds the EmailAuthAPI with it and
 * restores the saved token, so the sign-in calls report "not initialized" until that has happened.
 * signIn and autoSignIn first check for the API and a game token, then hand a Request to Executor,
 * whose callback saves or wipes the token in ChannelDataManager and EmailAuthDataManager. signOut
 * wipes the same state locally, and deep links either deliver a cancel Response to the saved view
 * listener or close a web view.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthV2Impl implements IChannel, IRequest, IDeepLink {
    /**
     * isNewVersion compares this value with the one stored on the device, so changing it makes the
     * next signIn or autoSignIn send one new-version log.
     */
    public final static String VERSION = "4.10.0.1.1";

    private final static String TAG = EmailAuthV2Impl.class.getName();

    /**
     * Manifest meta-data key that checkConfiguration reads into clientId.
     */
    private final static String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";

    /**
     * Stays null until onCreatedSession runs with a non-null application context; the sign-in,
     * sign-out and request methods check for null and report "not initialized".
     */
    private EmailAuthAPI emailAuthAPI;
    /**
     * Set through setEmailAuthViewListener and used only by the "/callback" deep link to report a
     * cancel.
     */
    private Executor.EmailAuthViewListener savedListener;
    /**
     * Filled by checkConfiguration and passed to EmailAuthAPI in onCreatedSession, so if
     * onCreatedSession runs first the API is built with null.
     */
    private String clientId;

    // Singleton
    private EmailAuthV2Impl() {
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    // IChannel
    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public String getCode() {
        // setChannel passes this through Integer.parseInt, so it must stay a numeric string.
        return "20";
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    @Override
    public boolean checkConfiguration() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }
        if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }
        return true;
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void print() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void signIn(Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion writes the current version as a side effect, so the log is sent once per
        // version change, not on every sign-in.
        if ( context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext()) ) {
            EmailAuthLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
        if (emailAuthAPI == null) {
            if (listener != null) {
                final Result result = new Result(65538, -2002001, "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }
        // Linking needs an authenticated game session, so an empty game token fails before any
        // request is built.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (listener != null) {
                final Result result = new Result(196609, -2002002, "not authenticated");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        // A Request carries an action code and a callback; Executor runs it against emailAuthAPI
        // and the callback later receives the Response, or null.
        Request request = new Request();
        request.action = 21;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if ( response == null ) {
                    if ( listener != null ) {
                        Result result = new Result(65537, -2002102, "response is null");
                        listener.onConnect(result, new ArrayList<>());
                    }
                } else {
                    // On success the API's token already holds the new access token and user key;
                    // they are saved, and the listener is handed to requestPlayerInfoByChannelID,
                    // which answers it instead of this method.
                    if (response.resultCode == 0) {
                        String accessToken = emailAuthAPI.getToken().accessToken;
                        String userKey = emailAuthAPI.getToken().userKey;
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        ChannelDataManager.setChannelToken(context, getName(), accessToken);
                        ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
                        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
                    } else if (response.resultCode == -2021004 ) {
                        if ( listener != null ) {
                            Result result = new Result("NETMARBLES_DOMAIN", 131073, response.resultCode, response.resultMessage);
                            listener.onConnect(result, new ArrayList<>());
                        }
                    } else {
                        if (listener != null) {
                            Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);
                            listener.onConnect(result, new ArrayList<>());
                        }
                    }
                }
            }
        };
        // A return of 1 means the callback will report the outcome; -1 and -2 get specific
        // messages, and any other value becomes -2002005 with the raw number, e.g. 5 gives
        // "execute failure: 5".
        int executeResult = new Executor(request, emailAuthAPI).execute();
        if (executeResult == 1) {
            return;
        }

        if (executeResult == -1) {
            if (listener != null) {
                Result result = new Result(65538, -2002001, "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
        } else if (executeResult == -2) {
            if (listener != null) {
                Result result = new Result(196610, -2002103, "request is null");
                listener.onConnect(result, new ArrayList<>());
            }
        } else {
            if (listener != null) {
                Result result = new Result(65537, -2002005, "execute failure: " + executeResult);
                listener.onConnect(result, new ArrayList<>());
            }
        }
    }

    @Override
    public void autoSignIn(Session.ChannelSignInListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if ( context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext()) ) {
            EmailAuthLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // Unlike signIn, each outcome here is also sent to EmailAuthLog.autoSignIn with its detail
        // code.
        if (emailAuthAPI == null) {
            Result result = new Result(65538, -2003001, "EmailAuth is not initialized");
            EmailAuthLog.autoSignIn(result.getDetailCode());
            if (listener != null) {
                listener.onChannelSignIn(result, getName());
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            if (listener != null) {
                final Result result =  new Result(196609, -2003002, "not authenticated");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003002);
            return;
        }

        // Expiry is checked locally before any network call; a stale token shows a toast with the
        // stored email address, then wipes the in-memory and stored token data and reports
        // -2003104.
        if (!emailAuthAPI.getToken().isSessionValid()) {
            if (context != null) {
                Toast.makeText(context, EmailAuthDataManager.getEmailAddress(context) + "\n" + ActivityManager.getInstance().getActivity().getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message")), Toast.LENGTH_LONG).show();
            }

            // Empty strings are written here, while signOut writes null for the channel token,
            // connected ID, email address and refresh token.
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0L;
            emailAuthAPI.getToken().userKey = "";
            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setUserKey(context, "");
            EmailAuthDataManager.setAccessToken(context, "");
            EmailAuthDataManager.setExpiresIn(context, 0L);
            EmailAuthDataManager.setEmailAddress(context, "");
            EmailAuthDataManager.setRefreshToken(context, "");

            if (listener != null) {
                listener.onChannelSignIn(new Result(196609, -2003104, "not authenticated EmailAuth"), getName());
            }
            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        Request request = new Request();
        request.action = 99;
        request.callback = new Callback() {
            @Override
            public void onReceived(final Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2003102, "response is null");
                        listener.onChannelSignIn(result, getName());
                    }
                    EmailAuthLog.autoSignIn(-2003102);
                } else if (response.resultCode == 0) {
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    String userKey = emailAuthAPI.getToken().userKey;
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                    if (listener != null) {
                        Result result = new Result(0, "Success");
                        listener.onChannelSignIn(result, getName());
                    }
                    EmailAuthLog.autoSignIn(response.resultCode);
                } else {
                    // Uses the context captured when autoSignIn began, not one read again when the
                    // response arrives.
                    if (context != null) {
                        String email = EmailAuthDataManager.getEmailAddress(context);
                        String fail_message = ActivityManager.getInstance().getActivity().getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));
                        Toast.makeText(context, email + "\n" + fail_message, Toast.LENGTH_LONG).show();
                    }

                    // these result codes invalidate the stored session
                    if ( response.resultCode == 4001 ||
                            response.resultCode == 4002 ||
                            response.resultCode == 4003 ||
                            response.resultCode == 3005
                            ) {
                        Log.e("####", "##response.resultCode: " + response.resultCode);
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0L;
                        emailAuthAPI.getToken().userKey = "";
                        ChannelDataManager.setChannelToken(context, getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, getName(), "");
                        EmailAuthDataManager.setUserKey(context, "");
                        EmailAuthDataManager.setAccessToken(context, "");
                        EmailAuthDataManager.setExpiresIn(context, 0L);
                        EmailAuthDataManager.setEmailAddress(context, "");
                        EmailAuthDataManager.setRefreshToken(context, "");
                    }

                    // Every non-zero code reaches the listener as 65538 with the server's code and
                    // message; codes outside the four above leave the stored token in place.
                    if (listener != null) {
                        Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);
                        listener.onChannelSignIn(result, getName());
                    }
                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };
        // Result mapping matches signIn, but with -2003xxx detail codes, and each branch is also
        // logged.
        int executeResult = new Executor(request, emailAuthAPI).execute();
        if (executeResult == 1) {
            return;
        }

        if (executeResult == -1) {
            if (listener != null) {
                final Result result = new Result(65538, -2003001,
                        "EmailAuth is not initialized");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003001);
        } else if (executeResult == -2) {
            if (listener != null) {
                final Result result = new Result(196610, -2003103, "request is null");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003103);
        } else {
            if (listener != null) {
                final Result result = new Result(65537, -2003005,
                        "execute failure: " + executeResult);
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003005);
        }
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        if (emailAuthAPI == null) {
            if (listener != null) {
                final Result result = new Result(65538, -2004001, "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }
            return;
        }

        // Only local state is cleared and no server call is made; once the API exists, sign-out
        // always reports success.
        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0L;
        emailAuthAPI.getToken().userKey = "";
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setChannelToken(context, getName(), null);
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        EmailAuthDataManager.setUserKey(context, "");
        EmailAuthDataManager.setAccessToken(context, "");
        EmailAuthDataManager.setExpiresIn(context, 0L);
        EmailAuthDataManager.setEmailAddress(context, null);
        EmailAuthDataManager.setRefreshToken(context, null);

        if (listener != null) {
            final Result result = new Result(0, 0, "Success");
            listener.onDisconnect(result);
        }
    }

    // IRequest
    public int execute(Request request) {
        // Returns -1 when the API has not been created yet.
        if (emailAuthAPI != null) return emailAuthAPI.execute(request);

        Log.e(TAG, "execute: EmailAuth is not initialized");
        return -1;
    }

    public EmailAuthToken getToken() {
        // Without the API a fresh EmailAuthToken is returned, so changes to it are not kept
        // anywhere.
        if (emailAuthAPI != null) return emailAuthAPI.getToken();

        Log.e(TAG, "execute: EmailAuth is not initialized");
        return new EmailAuthToken();
    }

    public Map<String, Object> getValues(Set<String> keys) {
        // Returns an empty map when uninitialized, so callers get no keys rather than null.
        if (emailAuthAPI != null) return emailAuthAPI.getValues(keys);

        Log.e(TAG, "getValues: EmailAuth is not initialized");
        return new HashMap<>();
    }

    @Override
    public void setChannel(String devicePlayerKey, String clientId, String accessToken,
                           final Session.ConnectToChannelListener connectToChannelListener) {

        // The channel token saved by a successful sign-in is sent to the server as the
        // "channelAccessToken" header.
        String emailAuthAccessToken = ChannelDataManager.getChannelToken(ActivityManager.getInstance().getApplicationContext(), getName()); // AccessToken
        Map<String, String> headers = new HashMap<>();

        headers.put("channelAccessToken", emailAuthAccessToken);
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGatewayUrlAuth(), ConfigurationImpl.getInstance().getGameCode(),
                devicePlayerKey, SessionImpl.getInstance().getDeviceKey(), accessToken, Integer.parseInt(this.getCode()),
                clientId, Util.getNMDeviceKey(), headers, new Function2<Result, JSONObject, Unit>() {

            @Override
            public Unit invoke(Result result, JSONObject jsonObject) {
                Result finalResult = null;
                if (result.isSuccess()) {
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode != 0) {
                            final String errorMessage = jsonObject.getString("errorMessage");
                            // For example, errorCode 1234 with errorMessage "x" yields
                            // Result(65538, 1234, "... errorCode : 1234, errorMessage : x (...)").
                            finalResult = new Result(65538, errorCode,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                        } else {
                            finalResult = new Result(0, "Success");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finalResult = new Result(196613, -3103201, e.getMessage() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                } else if (result.getCode() == 65538) {
                    int errorCode = jsonObject.optInt("errorCode");
                    if ( errorCode != 0 ) {
                        final String errorMessage = jsonObject.optString("errorMessage");
                        finalResult = new Result(65538, errorCode,
                                "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    } else {
                        finalResult = new Result(65538, result.getDetailCode(),
                                result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                    }
                } else {
                    finalResult = new Result(result.getCode(), result.getDetailCode(),
                            result.getMessage() + " : " + result.getHttpStatusCode() + " (mobileauth/v2/players/{playerID}/channels/{channels})");
                }

                // The listener always receives an empty list alongside the result.
                if (connectToChannelListener != null) {
                    connectToChannelListener.onConnect(finalResult, new ArrayList<>());
                }

                return null;
            }
        });
    }

    // Private Method
    private boolean isNewVersion(Context context) {
        // When the stored value differs from VERSION, VERSION is written and true is returned, so
        // a second call right after returns false.
        if ( !EmailAuthDataManager.getVersion(context).equals(VERSION) ) {
            EmailAuthDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            // Each call builds a new API, dropping any earlier in-memory token; only a non-null
            // stored access token or user key and a positive expiry replace the new token's
            // defaults.
            emailAuthAPI = new EmailAuthAPI(context, clientId);
            String accessToken = ChannelDataManager.getChannelToken(context, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(context, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);
            EmailAuthToken token = emailAuthAPI.getToken();
            if (accessToken != null) {
                token.accessToken = accessToken;
            }
            if (userKey != null) {
                token.userKey = userKey;
            }
            if (expiresIn > 0) {
                token.expiresIn = expiresIn;
            }
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onUpdatedSession(int status) {

    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {
        // The game token goes to the API under "gameToken"; when it is empty an empty map is set.
        Map<String, Object> values = new HashMap<>();
        String token = SessionImpl.getInstance().getGameToken();
        if (!TextUtils.isEmpty(token)) {
            values.put("gameToken", token);
        }
        emailAuthAPI.setValues(values);
    }

    public static EmailAuthV2Impl getInstance() {
        // JVM class initialization creates the instance once, on the first call here.
        return EmailAuthv2ImplHolder.instance;
    }

    @Override
    public void onDeepLink(final Uri deepLinkUri) {
        Log.d(TAG, "onDeepLink: " + deepLinkUri);

        if (deepLinkUri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        String path = deepLinkUri.getPath();

        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            return;
        }

        // "/callback" gives the saved listener a Response with code -1 and "user cancel"; the
        // listener is not cleared, so a repeated callback reaches it again. "/close" passes the
        // closeId query parameter to WebViewBroadcast.
        switch (path) {
            case "/callback":
                if (savedListener != null) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    savedListener.onResult(response);
                }
                break;
            case "/close":
                WebViewBroadcast.requestClose(null, deepLinkUri.getQueryParameter("closeId"));
                break;
            default:
                Log.w(TAG, "undefined path.");
                break;
        }
    }

    public void setEmailAuthViewListener(Executor.EmailAuthViewListener listener) {
        // Replaces any earlier listener; passing null stops "/callback" deep links from reporting.
        savedListener = listener;
    }

    private static class EmailAuthv2ImplHolder {
        static final EmailAuthV2Impl instance = new EmailAuthV2Impl();
    }
}
