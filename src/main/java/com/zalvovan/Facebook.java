/*
 * Sends a profile request for a list of channel IDs to the FacebookImpl singleton and returns the
 * outcome to the caller. The reply is posted to the UI thread of the activity that ActivityManager
 * held when the request was made. With no activity, the caller is answered at once on the calling
 * thread with result code 196610 and an empty map, and FacebookImpl is never called.
 * addPermissions replaces a static permission list.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This API is used to get FacebookImpl profiles of the registered player.
 */
public class Facebook {
    private static final String TAG = Facebook.class.getName();

    public static interface RequestProfilesListener {
        void onReceived(Result result, Map<String, String> profilesMap);
    }

    /**
     * ChannelType provided by Facebook
     */
    public static final String CHANNEL_NAME = "Facebook";

    /**
     * Null until addPermissions is called. After that it is the caller's own list object, so later
     * changes the caller makes to that list show up here.
     */
    public static List<String> facebookPermissions;
    /**
     * Get the Facebook Profile Information
     *
     * @param channelIDList      Facebook ChannelID List to call profile
     * @param requestProfilesCallback Result: Result of getting FacebookImpl profiles
     *                                profileMap: List of profiles delivered
     */
    public static void requestProfiles(final List<String> channelIDList, final RequestProfilesListener requestProfilesCallback) {
        final String paramsLog = "Parameters\n"
                + "channelIDList : " + channelIDList
                + "\n"
                + "listener : " + requestProfilesCallback;

        Log.APICalled("void Facebook.requestProfiles()", paramsLog);
        Log.d(TAG, paramsLog);

        Activity activity = ActivityManager.getInstance().getActivity();
        // Without an activity there is no UI thread to post to, so the reply is delivered
        // synchronously on the current thread before requestProfiles returns.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String returnLog = result.toString();

            Log.d(TAG, "postPhoto_callback " + returnLog);
            Log.APICallback("void Facebook.requestProfiles()", returnLog);
            if (requestProfilesCallback != null)
                requestProfilesCallback.onReceived(result, new HashMap<String, String>());
            return;
        }

        // The activity is captured at request time. The reply goes to this activity even if
        // ActivityManager holds a different one by the time FacebookImpl answers.
        final Activity finalActivity = activity;
        RequestProfilesListener listener = new RequestProfilesListener() {
            @Override
            public void onReceived(final Result result, final Map<String, String> profilesMap) {
                final String returnLog = result + "\n"
                        + "profilesMap : " + profilesMap;

                Log.d(TAG, "requestProfiles_callback " + returnLog);
                Log.APICallback("void Facebook.requestProfiles()", returnLog);
                // Logging runs on whatever thread FacebookImpl calls back on, even with a null
                // caller listener. Only the caller's own callback is moved to the UI thread.
                if (requestProfilesCallback != null) {
                    finalActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            requestProfilesCallback.onReceived(result, profilesMap);
                        }
                    });
                }
            }
        };

        FacebookImpl.getInstance().requestProfiles(channelIDList, listener);
    }

    public static void addPermissions(List<String> facebookPermissions) {
        Facebook.facebookPermissions = facebookPermissions;
    }

}
