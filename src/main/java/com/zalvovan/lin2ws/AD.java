/*
 * Connects IronSource rewarded video ads to native game code through static state and two native
 * callbacks. Initialize registers the ad listener and starts the SDK on a background thread, and
 * the other calls do nothing until that succeeds. The listener tracks whether an ad is on screen
 * and whether a reward placement has arrived. It turns the close and reward events into one
 * OnVideoADResult report, and the rules for that report depend on the ADRewardFixed mode.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class AD {
    static private String TAG = "IRONSOURCE-AD";
    /**
     * Initialize sets this once, and it is then used for the SDK, for lifecycle forwarding and for
     * posting to the UI thread.
     */
    static private Activity ms_context;
    static private boolean ms_Initialized = false;
    /**
     * This is non-null between a reward callback and the close that consumes it, and its presence
     * is what marks the current ad as rewarded.
     */
    static private Placement ms_placement;
    static private boolean ms_ADVisible = false;
    /**
     * This is off by default, and then every close reports a result. Once it is switched on, only
     * rewarded ads report, and always with true.
     */
    static private boolean ms_ConfigRewardFixed = false;

    static public native void OnVideoLog(String functionName, int errorCode, String errorMessage);
    static public native void OnVideoADResult(boolean bRewarded);

    /**
     * The runnable is silently dropped if Initialize has not stored an activity.
     */
    static private void _RunOnUiThread(Runnable r) {
        if(null == ms_context)
            return;

        ms_context.runOnUiThread(r);
    }

    static public void Initialize(Context iContext, final String ApplicationKey, final String trackingKey) {
        if(ms_Initialized)
            return;

        Log.e(TAG, "RV_Initialization's start.");

        if(iContext == null) {
            Log.e(TAG, "RV_AD Initialize falied. Context as param is null.");
            return;
        }
        // The context must be an Activity, because any other Context type makes this cast throw.
        ms_context = (Activity)iContext;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                IronSource.setRewardedVideoListener(new RewardedVideoListener() {
                    @Override
                    public void onRewardedVideoAdOpened() {
                        Log.e(TAG, "RV_onRewardedVideoAdOpened");
                        OnVideoLog("onRewardedVideoAdOpened", 0, "");
                        ms_ADVisible = true;
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        Log.e(TAG, "RV_onRewardedVideoAdClosed");
                        OnVideoLog("onRewardedVideoAdClosed", 0, "");
                        ms_ADVisible = false;

                        // In fixed mode a close without a reward reports nothing, because a reward
                        // callback that arrives later will report true instead.
                        if(ms_ConfigRewardFixed) {
                            if (ms_placement != null) {
                                OnVideoADResult(true);
                                ms_placement = null;
                            }
                        }
                        else {
                            // In default mode a reward before the close gives true, and no reward
                            // yet gives false. If the reward then arrives after the close,
                            // onRewardedVideoAdRewarded discards it.
                            OnVideoADResult(ms_placement != null);
                            ms_placement = null;
                        }

                    }

                    @Override
                    public void onRewardedVideoAvailabilityChanged(boolean b) {
                        Log.e(TAG, "RV_onRewardedVideoAvailabilityChanged");
                    }

                    @Override
                    public void onRewardedVideoAdStarted() {
                        Log.e(TAG, "RV_onRewardedVideoAdStarted");
                    }

                    @Override
                    public void onRewardedVideoAdEnded() {
                        Log.e(TAG, "RV_onRewardedVideoAdEnded");
                    }

                    @Override
                    public void onRewardedVideoAdRewarded(Placement placement) {
                        Log.e(TAG, "RV_onRewardedVideoAdRewarded " + placement);
                        OnVideoLog("onRewardedVideoAdRewarded", 0, "");
                        ms_placement = placement;

                        // When the reward comes after the close, the placement is cleared at once
                        // so that it cannot count toward the next ad's close.
                        if(!ms_ADVisible) {
                            // In default mode the close has already reported this ad's result.
                            if(ms_ConfigRewardFixed)
                                OnVideoADResult(true);
                            ms_placement = null;
                        }
                    }

                    @Override
                    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                        Log.e(TAG, "RV_onRewardedVideoAdShowFailed");
                        // A failed show is only logged, and no OnVideoADResult is sent for it.
                        OnVideoLog("onRewardedVideoAdShowFailed", ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());
                    }

                    @Override
                    public void onRewardedVideoAdClicked(Placement placement) {
                        Log.e(TAG, "RV_onRewardedVideoAdClicked");
                        OnVideoLog("onRewardedVideoAdClicked", 0, "");
                    }
                });

                try {
                    IronSource.init(ms_context, ApplicationKey, IronSource.AD_UNIT.REWARDED_VIDEO);
                    IntegrationHelper.validateIntegration(ms_context);

                    Log.e(TAG, "RV_Initialization's done.");
                    // This is set only if init and validation both finish without an exception, so
                    // a failure leaves every guarded method a no-op.
                    ms_Initialized = true;
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static public void OnPause() {
        if(!ms_Initialized)
            return;

        Log.e(TAG, "RV_OnPause");
        // Passes the pause to the SDK with the stored activity, and is skipped until
        // initialization has succeeded.
        IronSource.onPause(ms_context);
    }

    static public void OnResume() {
        if(!ms_Initialized)
            return;

        Log.e(TAG, "RV_OnResume");
        IronSource.onResume(ms_context);
    }

    static public void PlayVideoAD(final String inPlacementName) {
        if(!ms_Initialized)
            return;

        Log.e(TAG, "RV_PlayVideoAD");

        // showRewardedVideo is posted to the UI thread, so this call returns before the ad is
        // shown.
        _RunOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "RV_showRewardedVideo"+inPlacementName);
                IronSource.showRewardedVideo(inPlacementName);
            }
        });
    }

    static public boolean IsRewardedVideoAvailable() {
        if(!ms_Initialized)
            return false;

        Log.e(TAG, "RV_isRewardedVideoAvailable");
        return IronSource.isRewardedVideoAvailable();
    }

    static public void ADRewardFixed() {
        Log.e(TAG, "RV_ADRewardFixed");
        // This affects only closes and rewards handled after this call, and nothing here switches
        // the mode back off.
        ms_ConfigRewardFixed = true;
    }
}
