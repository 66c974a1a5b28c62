/*
 * Builds a string-keyed settings map once, at construction, from session, configuration and device
 * values, and serves it to Executor instances through the ExecutorProtocol callbacks. execute
 * wraps each non-null Request in an Executor and keeps it in the executors set while it runs;
 * finish drops it again. Executors read settings through getValues, and callers can add or
 * overwrite entries with setValues, so executors started later see those changes. Every getToken
 * call returns the single EmailAuthToken created here.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EmailAuthAPI implements Executor.ExecutorProtocol {
    private static final String TAG = EmailAuthAPI.class.getName();

    Context applicationContext;
    EmailAuthToken emailAuthToken;
    Set<Executor> executors;
    /**
     * Holds every setting an executor may ask for. Values are Strings, Booleans or Integers
     * depending on the key, and setValues can replace any of them, including the defaults written
     * by the constructor.
     */
    private Map<String, Object> emailAuthContext;

    public EmailAuthAPI(Context context, String emailAuthClientId) {
        applicationContext = context;
        emailAuthToken = new EmailAuthToken();
        executors = new HashSet<>();
        emailAuthContext = new HashMap<>();

        // Each optional value below is stored only when it is non-empty. An absent setting leaves
        // its key out of the map, and getValues later reports it as "NotFound".
        emailAuthContext.put("serviceCode", "zalvovan");

        if (!TextUtils.isEmpty(emailAuthClientId)) {
            emailAuthContext.put("emailAuthClientId", emailAuthClientId);
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (!TextUtils.isEmpty(gameCode)) {
            emailAuthContext.put("gameCode", gameCode);
        }

        String androidId = Utils.getAndroidID(context);
        if (!TextUtils.isEmpty(androidId)) {
            emailAuthContext.put("nmDeviceKey", androidId);
        }

        String countryCode = SessionImpl.getInstance().getCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            emailAuthContext.put("countryCode", countryCode);
        }

        String majorVersion = Configuration.getMajorVersion();
        if (!TextUtils.isEmpty(majorVersion)) {
            emailAuthContext.put("version", majorVersion);
        }

        String aesKey = SessionImpl.getInstance().getUrl("KEY_1");
        if (!TextUtils.isEmpty(aesKey)) {
            emailAuthContext.put("aesKey", aesKey);
        }

        String aesIv = SessionImpl.getInstance().getUrl("IV_1");
        if (!TextUtils.isEmpty(aesIv)) {
            emailAuthContext.put("aesIV", aesIv);
        }

        // zone always gets an entry and falls back to "real" when configuration has none.
        String zone = ConfigurationImpl.getInstance().getZone();
        if (!TextUtils.isEmpty(zone)) {
            emailAuthContext.put("zone", zone);
        } else {
            emailAuthContext.put("zone", "real");
        }

        String emailAuthUrl = SessionImpl.getInstance().getUrl("emailAuthUrl");
        String emailPrivacyPolicyUrl = SessionImpl.getInstance().getUrl("emailPrivacyPolicyUrl");
        String emailTOSUrl = SessionImpl.getInstance().getUrl("emailTOSUrl");
        if (!TextUtils.isEmpty(emailAuthUrl)) {
            emailAuthContext.put("emailAuthUrl", emailAuthUrl);
        }

        if (!TextUtils.isEmpty(emailPrivacyPolicyUrl)) {
            // A country code of "KR", in any letter case, appends "?locale=ko" to the stored base
            // URL. Any other or missing code stores the URL unchanged; the terms-of-service URL
            // below follows the same rule.
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailPrivacyPolicyUrl", emailPrivacyPolicyUrl + "?locale=ko");
            } else {
                emailAuthContext.put("emailPrivacyPolicyUrl", emailPrivacyPolicyUrl);
            }
        }

        if (!TextUtils.isEmpty(emailTOSUrl)) {
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailTOSUrl", emailTOSUrl + "?locale=ko");
            } else {
                emailAuthContext.put("emailTOSUrl", emailTOSUrl);
            }
        }

        String emailAuthViewUrl = SessionImpl.getInstance().getUrl("emailAuthViewUrl");
        if (!TextUtils.isEmpty(emailAuthViewUrl)) {
            emailAuthContext.put("emailAuthViewUrl", emailAuthViewUrl);
        }

        String showRecoveryEmail = SessionImpl.getInstance().getUrl("showRecoveryEmail");
        // Only the text "true", ignoring case, enables this. Null, empty or any other text stores
        // Boolean false.
        if (!TextUtils.isEmpty(showRecoveryEmail) && showRecoveryEmail.equalsIgnoreCase("true")) {
            emailAuthContext.put("showRecoveryEmail", true);
        } else {
            emailAuthContext.put("showRecoveryEmail", false);
        }

        String recoveryEmailIntervalHour = SessionImpl.getInstance().getUrl("recoveryEmailIntervalHour");
        // Clamps the interval to 1..720 hours: "0" or "-5" gives 1, "1000" gives 720 and "48"
        // stays 48. A missing or non-numeric value makes parseInt throw NumberFormatException,
        // which stores the default of 72.
        try {
            int interval = Integer.parseInt(recoveryEmailIntervalHour);
            if (interval < 1) {
                emailAuthContext.put("recoveryEmailIntervalHour", 1);
            } else {
                emailAuthContext.put("recoveryEmailIntervalHour", Math.min(interval, 720));
            }
        } catch (NumberFormatException e) {
            emailAuthContext.put("recoveryEmailIntervalHour", 72);
        }
        // Unlike the optional entries above, the gateway URL is stored without an emptiness check.
        emailAuthContext.put("gatewayUrl", getGatewayUrl());

        String accessTokenPath = SessionImpl.getInstance().getUrl("emailauthAccessTokenPath");
        // Both paths fall back to fixed defaults when the session has none, so these two keys are
        // always present.
        emailAuthContext.put("accessTokenPath", TextUtils.isEmpty(accessTokenPath) ? "/oauth2/oauth/email/access_token" : accessTokenPath);

        String profilePath = SessionImpl.getInstance().getUrl("emailauthProfilePath");
        emailAuthContext.put("profilePath", TextUtils.isEmpty(profilePath) ? "/accounts/1.1/email/user/get-profile" : profilePath);
    }

    /**
     * Returns 1 once the executor has started and -2 for a null request. The executor is added to
     * the set before execute() runs, so a finish callback made during execute() already finds it
     * registered.
     */
    public int execute(Request request) {
        if (request != null) {
            Executor executor = new Executor(request, this);
            executors.add(executor);
            executor.execute();
            return 1;
        } else {
            Log.e(TAG, "execute: request is null");
            return -2;
        }
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public EmailAuthToken getToken() {
        return emailAuthToken;
    }

    /**
     * Returns a new map with one entry per requested key, holding the stored value or the string
     * "NotFound". For example, keys {zone, foo} with no zone configured yield {zone=real,
     * foo=NotFound}.
     */
    @Override
    public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> filteredMap = new HashMap<>();

        if (keys != null) {
            for (String key : keys) {
                if (emailAuthContext.containsKey(key)) {
                    filteredMap.put(key, emailAuthContext.get(key));
                } else {
                    filteredMap.put(key, "NotFound");
                }
            }
        } else {
            for (String key : keys) {
                filteredMap.put(key, "NotFound");
            }
        }

        return filteredMap;
    }

    /**
     * Writes each pair that has a non-empty key and a non-null value into the shared settings map,
     * overwriting any existing entry. The returned map lists only rejected keys, marked
     * "InvalidKey" or "InvalidValue", so an empty result means every pair was stored. Null or
     * empty input stores nothing and returns an empty map.
     */
    public Map<String, Object> setValues(Map<String, Object> keyValuePairs) {
        Map<String, Object> filteredMap = new HashMap<>();

        if (keyValuePairs != null && keyValuePairs.size() > 0) {
            Iterator iterator = keyValuePairs.keySet().iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (!TextUtils.isEmpty(key)) {
                    if (keyValuePairs.get(key) != null) {
                        emailAuthContext.put(key, keyValuePairs.get(key));
                    } else {
                        filteredMap.put(key, "InvalidValue");
                    }
                } else {
                    filteredMap.put(key, "InvalidKey");
                }
            }
        }

        return filteredMap;
    }

    /**
     * Returns -1 for null, 1 when the executor was registered and is now removed, and 2 when it is
     * unknown, for example on a second finish for the same executor.
     */
    @Override
    public int finish(Executor executor) {
        if (executor == null) {
            return -1;
        } else if (executors.contains(executor)) {
            executors.remove(executor);
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Prefers the session's email-specific gateway URL and falls back to the platform-wide one
     * when that is null or empty.
     */
    private String getGatewayUrl() {
        String gatewayUrl = SessionImpl.getInstance().getUrl("gatewayUrl_emailauth");
        if (TextUtils.isEmpty(gatewayUrl)) {
            gatewayUrl = PlatformDetails.INSTANCE.getGatewayUrl();
        }
        return gatewayUrl;
    }
}
