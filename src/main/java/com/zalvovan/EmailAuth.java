/*
 * Sends the static EmailAuth calls to whichever channel ChannelManager returns for "EmailAuth".
 * Each method looks up that channel, checks whether it is an EmailAuthImpl or an EmailAuthV2Impl,
 * and forwards the call to that class's singleton. A missing channel, or one of any other type, is
 * logged and gets a fallback: -1, a new empty EmailAuthToken, or an empty map. The constants are
 * int codes and status strings published for callers.
 */
package com.zalvovan;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.emailauth.EmailAuthImpl;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Request;
import com.zalvovan.plugin.IChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * EmailAuth API.<br>
 * Delegates to the initialized EmailAuth channel implementation (v1 or v2).
 */
public class EmailAuth {
    private static final String TAG = EmailAuth.class.getName();

    /**
     * Channel name of EmailAuth
     */
    public static final String CHANNEL_NAME = "EmailAuth";
    /**
     * Success status
     */
    public static final int SUCCESS = 0;

    /**
     * Get account information
     */
    @Deprecated
    public static final int GET_USER = 11;
    /**
     * Sign in
     */
    @Deprecated
    public static final int SIGN_IN = 12;
    /**
     * Request to change password
     */
    @Deprecated
    public static final int SEND_PASSWORD_CHANGE_EMAIL = 13;
    /**
     * Get e-mail authentication status
     */
    @Deprecated
    public static final int GET_EMAIL_STATUS = 14;
    /**
     * Get detail account information
     */
    @Deprecated
    public static final int GET_PROFILE = 15;
    /**
     * Refresh the access token
     */
    @Deprecated
    public static final int REFRESH_ACCESS_TOKEN = 16;
    /**
     * Sign up
     */
    @Deprecated
    public static final int SIGN_UP = 17;
    /**
     * Authenticate
     */
    public static final int AUTHENTICATE = 21;
    /**
     * Email account management screen
     */
    public static final int ACCOUNT_SETTING = 22;
    /**
     * Change recovery email settings
     */
    public static final int SET_RECOVERY_EMAIL = 23;
    /**
     * Registration e-email parameter
     */
    @Deprecated
    public static final int MAIL_TYPE_REGISTRATION = 1;
    /**
     * Modify e-email parameter
     */
    @Deprecated
    public static final int MAIL_TYPE_MODIFICATION = 2;
    /**
     * Status is DONE
     */
    public static final String DONE = "DONE";
    /**
     * Status is NONE
     */
    public static final String NONE = "NONE";
    /**
     * Status is WAIT
     */
    public static final String WAIT = "WAIT";
    /**
     * Status is EXPIRED
     */
    public static final String EXPIRED = "EXPIRED";
    /**
     * Canceled
     */
    public static final int CANCELED = 0x00000004;

    /**
     * Returns whatever the chosen implementation's execute returns, or -1 when no usable channel
     * exists. The instanceof test only decides which singleton's getInstance() receives the call.
     * The channel object from the lookup is never invoked itself, so the singleton and the
     * registered channel are assumed to agree.
     */
    public static int execute(Request request) {
        Log.APICalled("int EmailAuth.execute()", "");
        IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        // A null channel and an unrecognised channel type end the same way, with the same log text
        // and -1. A caller cannot tell the two cases apart from the return value.
        if (channel == null) {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return -1;
        }

        if (channel instanceof EmailAuthImpl) { // v1
            return EmailAuthImpl.getInstance().execute(request);
        } else if (channel instanceof EmailAuthV2Impl) { //v2
            return EmailAuthV2Impl.getInstance().execute(request);
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return -1;
        }
    }

    /**
     * The fallbacks here return a freshly constructed EmailAuthToken, not null. A caller that
     * needs to detect "not initialized" must inspect the token's contents rather than null-check
     * it.
     */
    public static EmailAuthToken getToken() {
        Log.APICalled("EmailAuthToken EmailAuth.getToken()", "");
        IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        if (channel == null) {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return new EmailAuthToken();
        }

        if (channel instanceof EmailAuthImpl) { // v1
            return EmailAuthImpl.getInstance().getToken();
        } else if (channel instanceof EmailAuthV2Impl) { //v2
            return EmailAuthV2Impl.getInstance().getToken();
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return new EmailAuthToken();
        }
    }

    /**
     * Passes keys straight to the implementation without checking them. Both fallbacks return a
     * new, empty, mutable HashMap, so a caller may add to the result without affecting any shared
     * state.
     */
    public static Map<String, Object> getValues(Set<String> keys) {
        Log.APICalled("Map<String, Object> EmailAuth.getValues()", "");
        IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        if (channel == null) {
            Log.e(TAG, "getValues: EmailAuth is not initialized");
            return new HashMap<String, Object>();
        }

        if (channel instanceof EmailAuthImpl) { // v1
            return EmailAuthImpl.getInstance().getValues(keys);
        } else if (channel instanceof EmailAuthV2Impl) { //v2
            return EmailAuthV2Impl.getInstance().getValues(keys);
        } else {
            Log.e(TAG, "getValues: EmailAuth is not initialized");
            return new HashMap<String, Object>();
        }
    }
}
