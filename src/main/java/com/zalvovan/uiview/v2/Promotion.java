/*
 * Shows server-driven promotion popups at numbered screen locations and keeps the per-player data
 * that decides which ones appear. A single instance reacts to session events. On sign-in it loads
 * the stored skip count, end dates and exposure history, then fetches the promotion list once to
 * preload image-type HTML and its images into app storage. popupStatus records that fetch, and
 * show calls made before it finishes wait in a queue. A show call that passes its gates requests
 * the list for one location with the player's and character's exposure history. The result is
 * filtered by location, by the day stored for each file URL, by cache state and by heap room, and
 * a PromotionDialog opens on the main thread. Deep link URIs drive the same dialog, close it,
 * return callbacks and pass on purchase results. webViewSeqMap, webViewHistorys, webViewEndDates,
 * targetingTokens and isCalledPromotion are shared across all these paths.
 */
package com.zalvovan.uiview.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;
import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;
import com.zalvovan.uiview.v2.promotion.PromotionDialog;
import com.zalvovan.uiview.v2.promotion.PromotionLog;
import com.zalvovan.uiview.v2.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements IUIView, IDeepLink {

    /**
     * Location numbers used across the kit. They stay 0 until setLocation runs, so MAIN matches
     * location 0 until then.
     */
    public static int ETC;
    public static int EVENT;
    public static int MAIN;
    public static int MONITORING;
    public static int PROMOTION_BASE;
    public static int PROMOTION_UPPER;

    /**
     * isNewVersion compares this string with the stored one, so changing it sends the new-version
     * log once after the next session creation.
     */
    public static final String VERSION = "2.1.3.4007.1";

    private static final String TAG = Promotion.class.getName();

    // 30 days in milliseconds
    private static long HISTORY_RETENTION_PERIOD = 2592000000L;

    /**
     * Preload state: 0 means not fetched or the fetch failed, 1 means a request is in flight, 2
     * means the list is loaded. It is written from network callbacks and read by showWebView to
     * choose between queueing and requesting, hence volatile.
     */
    private volatile int popupStatus;
    /**
     * Guards against overlapping show requests. It is set once showWebView passes its gates and
     * cleared on close, on failure, and by the /close and /callback deep link paths.
     */
    private volatile boolean isCalledPromotion;
    /**
     * Holds showWebView retries that wait for the preload response. The preload listener drains it
     * in FIFO order, and onInitializedSession replaces it, dropping pending tasks without running
     * them.
     */
    private volatile Queue<Runnable> queue;

    /**
     * Callback value from the last successful /show deep link, read through getCallback while that
     * dialog is open and cleared when it closes.
     */
    private String callbackKit;

    /**
     * Template view settings. Each show copies it before applying the server's stroke color and
     * dim flag, so those overrides never reach this shared object.
     */
    private PromotionViewConfiguration configuration;

    /**
     * Wrapper listener of the dialog opened by showWebView. The /callback deep link invokes it,
     * and its own onClosed clears it.
     */
    private UIView.UIViewListener savedListener;

    /**
     * Dialog currently built by showPromotionDialog. The dismiss listener sets it back to null, so
     * every use checks for null first.
     */
    private PromotionDialog promotionDialog;

    /**
     * Maps location to a map of seq to exposure type ("CID" or anything else, treated as
     * player-based). It chooses which owner's history goes with a request for that location.
     * preLoading rebuilds it and show responses add to it.
     */
    private Map<Integer, Map<Integer, String>> webViewSeqMap = new HashMap<>();
    /**
     * Maps seq (as a string) to the promotion's endDate in milliseconds. It is loaded per player
     * on sign-in, filled by preLoading and pruned by removeExpiredPromotion.
     */
    private JSONObject webViewEndDates = new JSONObject();
    /**
     * Maps owner id (a player ID or a character ID) to an object that maps seq strings to arrays
     * of exposure times. It is persisted with setOpenHistory2 under the player ID.
     */
    private JSONObject webViewHistorys = new JSONObject();
    /**
     * Maps "seq_code" to a token taken from a response's protectedResources. For example, seq 12
     * with code "A1" is stored under "12_A1", which getTargetingToken(12, "A1") reads back.
     */
    private Map<String, String> targetingTokens = new HashMap<>();

    /**
     * Maps location to promotion objects. getWebViewData searches it with currentLocation as the
     * key, and the constructor and onInitializedSession reset it to empty.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<JSONObject>> showUrlMap;
    /**
     * Location used both as the showUrlMap key and as the location in the close log. The
     * constructor and onInitializedSession set it to 0.
     */
    private int currentLocation;

    /**
     * Runs once, through PromotionHolder. It logs the plug-in version and sets the same starting
     * state that onInitializedSession restores, while the field initializers create the seq,
     * history, end-date and token maps.
     */
    private Promotion() {
        android.util.Log.i(TAG, "[Plug-in Version] Promotion : " + VERSION);
        this.popupStatus = 0;
        this.isCalledPromotion = false;
        this.queue = new LinkedList<>();
        this.showUrlMap = new HashMap<>();
        this.currentLocation = 0;
    }

    /**
     * Derives the fixed location slots from the given range. For example, setLocation(101, 200)
     * gives MAIN 101, EVENT 102, ETC 103 and PROMOTION_UPPER 200. MONITORING is always 801
     * whatever the range, and the /show deep link rejects locations outside [min, max].
     */
    @Override
    public void setLocation(int minLocation, int maxLocation) {
        PROMOTION_BASE = minLocation;

        MAIN = PROMOTION_BASE;
        EVENT = PROMOTION_BASE + 1;
        ETC = PROMOTION_BASE + 2;

        // 801 - 900 : to support monitoring spec
        MONITORING = 801;

        PROMOTION_UPPER = maxLocation;
    }

    /**
     * Public entry point. It passes bQueue false, so the duplicate-call guard applies and the
     * state checks in showWebView may queue the request instead of failing it.
     */
    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // A default configuration is built only when none was set through setViewConfiguration.
        if(configuration == null) {
            configuration = new PromotionViewConfiguration.Builder().build();
        }
        showWebView(location, configuration, listener, false);
    }

    /**
     * Static, so it can be called before any show. It replaces the template on the singleton, and
     * later shows copy whatever object is stored here.
     */
    public static void setViewConfiguration(PromotionViewConfiguration configuration) {
        String strMethod = "void Promotion.setViewConfiguration()";
        String strParam = "Parameters\nconfiguration : " + configuration;
        Log.APICalled(strMethod, strParam);
        Log.d(TAG, strParam);

        Promotion.getInstance().configuration = configuration;
    }

    @Override
    public void close() {
        // closeAll runs only while the dialog is visible, unlike onDestroy, which closes any
        // dialog that exists.
        if(promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.closeAll();
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion stores the current version as a side effect, so this log is sent at most
        // once per version change.
        if(isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            String kitName = "Promotion_v2";
            String version = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            PromotionLog.sendNewVersion(kitName, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
        // Resets the show gates after session initialization. Histories, end dates, the seq map
        // and tokens are not touched here.
        popupStatus = 0;
        isCalledPromotion = false;
        // A fresh queue discards show retries still waiting from before the reset.
        queue = new LinkedList<>();
        showUrlMap = new HashMap<>();
        currentLocation = 0;
    }

    /**
     * Runs after sign-in. It counts one more sign-in for the player and loads the stored end
     * dates. It moves any old-format open history into the newer per-owner format, loads that
     * history into memory and then starts the preload request. The migration must come before the
     * load so the in-memory copy includes the moved entries.
     */
    @Override
    public void onSignedSession() {
        Context appContext = ActivityManager.getInstance().getApplicationContext();

        String playerID = SessionImpl.getInstance().getPlayerID();
        long skipCount = PromotionDataManager.getSkipCount(appContext, SessionImpl.getInstance().getPlayerID());
        // Each sign-in adds one, for example a stored 2 becomes 3. showWebView compares this count
        // with the server threshold before showing MAIN.
        skipCount++;

        PromotionDataManager.setSkipCount(appContext, playerID, skipCount);
        try {
            String webViewEndDatesStr = PromotionDataManager.getEndDate(appContext, playerID);
            // An unparsable stored string falls back to an empty object below, so later put and
            // keys calls still work.
            webViewEndDates = new JSONObject(webViewEndDatesStr);
            Log.d(TAG, "[ViewStatus] webViewEndDates : " + webViewEndDates.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webViewEndDates = new JSONObject();
        }

        String webViewHistorysStr = PromotionDataManager.getOpenHistory(appContext, playerID);
        try {
            JSONObject jsonObject = new JSONObject(webViewHistorysStr);
            // Migration: a non-empty old record is nested under the player ID inside the new
            // record. For example, {"7":[E]} becomes {"p1":{"7":[E]}} for player "p1". The old
            // record is then cleared so the move happens only once.
            if(jsonObject.length() > 0) {
                JSONObject jsonObject2 = new JSONObject(PromotionDataManager.getOpenHistory2(appContext, playerID));
                jsonObject2.put(playerID, jsonObject);
                PromotionDataManager.setOpenHistory2(appContext, playerID, jsonObject2.toString());
                PromotionDataManager.setOpenHistory(appContext, playerID, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String webViewHistoryStr = PromotionDataManager.getOpenHistory2(appContext, playerID);
            // Loads the migrated per-owner history. On parse failure it starts empty, which
            // renewViewHistory fills again on the next exposure.
            webViewHistorys = new JSONObject(webViewHistoryStr);
            Log.d(TAG, "[ViewStatus] webViewHistorys : " + webViewHistorys.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webViewHistorys = new JSONObject();
        }

        // Starts the preload, which also moves popupStatus to 1 and later to 2 or 0.
        requestPromotionViewInfoForLoadImage();
    }

    @Override
    public void onUpdatedSession(int type) {
        // For types 3 and 4, the stored count is raised above the server's skipCount threshold so
        // the next MAIN show is not skipped. Types 1 and 2 refresh the preloaded list instead.
        if(type == 4 || type == 3) {
            String count = SessionImpl.getInstance().getUrl("skipCount");
            // Threshold defaults to 3. It stays 3 when the URL value is missing, not a number, or
            // negative.
            int skipCount = 3;
            if (!TextUtils.isEmpty(count)) {
                try {
                    skipCount = Integer.parseInt(count);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (skipCount < 0) {
                    skipCount = 3;
                }
            }

            Context appContext = ActivityManager.getInstance().getApplicationContext();
            long skipCountCur = PromotionDataManager.getSkipCount(appContext, SessionImpl.getInstance().getPlayerID());
            // Example with threshold 3: a stored count of 1 becomes 4, which passes showWebView's
            // check (4 > 3). A count of 7 is already past the threshold and becomes 8.
            if(skipCountCur <= skipCount) {
                skipCountCur = skipCount + 1;
            } else {
                skipCountCur++;
            }
            PromotionDataManager.setSkipCount(appContext, SessionImpl.getInstance().getPlayerID(), skipCountCur);
        }

        if(type == 1 || type == 2) {
            requestPromotionViewInfoForLoadImage();
        }
    }

    @Override
    public void onResume() {
        // Lifecycle calls reach the dialog only while it is showing.
        if(promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if(promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Closes the dialog even when it is not showing, so a dialog still held is closed with the
        // activity.
        if(promotionDialog != null) {
            promotionDialog.closeAll();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Shows a generic error alert with the code appended in brackets, for example the message
     * followed by " [-5210100]". Nothing is shown for a finishing activity, and a missing string
     * resource is caught and printed.
     */
    private void showAlertDialog(Activity activity, String code) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_unexpected_error"));
            String ok = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_confirm"));
            builder.setMessage(message + " [" + code + "]");
            builder.setPositiveButton(ok, null);

            if (!activity.isFinishing()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the URI path: /show opens promotions, /close dismisses them, /callback
     * forwards a close to the saved listener, and /purchaseResult passes a purchase outcome to the
     * open dialog. Without a current activity it returns at once, because every error branch needs
     * one to show its alert.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if(uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5210100");
            return;
        }

        String path = uri.getPath();

        if(TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5210101");
            return;
        }
        // Matching uses the path only. Any other path ends in the default branch's alert.
        switch (path) {
            // Deep-link show. Unlike showWebView it does not check popupStatus, session status,
            // the skip count or isCalledPromotion, and it filters with forDeepLink true, so the
            // day stored for a file URL does not exclude it.
            case "/show": {
                String locationStr = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");

                Log.d(TAG, "/show"
                        + " location: " + locationStr
                        + ", callback: " + callback
                        + ", close: " + close);

                try {
                    // A missing location parameter gives null, and Integer.parseInt throws
                    // NumberFormatException for it just as for non-numeric text, which the catch
                    // below maps to -5211101.
                    int location = Integer.parseInt(locationStr);
                    if(location < PROMOTION_BASE || location > PROMOTION_UPPER) {
                        // undefined location
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5211101");
                        return;
                    }
                    // This check has no exception for the 801 to 900 range, unlike showWebView.
                    if(TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-5210001");
                        return;
                    }

                    // Null when the location was in neither the preload list nor an earlier
                    // response, in which case both history arrays are sent empty.
                    Map<Integer, String> seqInfo = webViewSeqMap.get(location);
                    JSONArray pidWebViewHistory = new JSONArray();
                    JSONArray cidWebViewHistory = new JSONArray();

                    final String playerID = SessionImpl.getInstance().getPlayerID();
                    String characterID = NetworkExtensionCache.getInstance().get("NMCharacterID");

                    JSONObject playerIDWebViewHistorys = new JSONObject();
                    // getJSONObject throws when the owner has no history yet, leaving the empty
                    // object in place.
                    try {
                        playerIDWebViewHistorys = webViewHistorys.getJSONObject(playerID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject characterIDWebViewHistorys = new JSONObject();
                    try {
                        characterIDWebViewHistorys = webViewHistorys.getJSONObject(characterID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(seqInfo != null) {
                        for(Map.Entry<Integer, String> entry: seqInfo.entrySet()) {
                            try {
                                JSONObject seqJsonObject = new JSONObject();
                                Integer key = entry.getKey();
                                seqJsonObject.put("seq", key);

                                if(entry.getValue().equals("CID")) {
                                    // There is no has() check here: a seq without recorded dates
                                    // throws in getJSONArray and is caught for that entry only, so
                                    // it is left out of the request.
                                    JSONArray jsonArray = characterIDWebViewHistorys.getJSONArray(String.valueOf(key));
                                    seqJsonObject.put("dates", jsonArray);
                                    cidWebViewHistory.put(seqJsonObject);
                                } else {
                                    JSONArray jsonArray = playerIDWebViewHistorys.getJSONArray(String.valueOf(key));
                                    seqJsonObject.put("dates", jsonArray);
                                    pidWebViewHistory.put(seqJsonObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    requestPromotionViewInfo(location, pidWebViewHistory, cidWebViewHistory, new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String strData) {
                            // The callback builds the candidate list, registers seq types and
                            // tokens, filters, records the exposure and opens the dialog, in that
                            // order.
                            if(result.isSuccess()) {
                                JSONArray webViews;
                                List<JSONObject> promotionList = new ArrayList<>();
                                JSONObject webViewObject = null;
                                try {
                                    JSONObject rootObject = new JSONObject(strData);
                                    int resCode = rootObject.getInt("resCode");
                                    // A non-zero resCode leaves promotionList empty, so open()
                                    // returns false and the -5211103 alert is shown.
                                    if(resCode == 0) {
                                        webViewObject = rootObject.getJSONObject("webView");
                                        webViews = webViewObject.getJSONArray("webViews");
                                        for (int i = 0; i < webViews.length(); i++) {
                                            JSONObject webViewJSONObject = webViews.getJSONObject(i);
                                            promotionList.add(webViewJSONObject);

                                            int seq = webViewJSONObject.getInt("seq");
                                            // A missing exposureType counts as "PID". Only the
                                            // exact value "CID" is treated as character-based
                                            // anywhere in this class.
                                            String exposureType = webViewJSONObject.optString("exposureType", "PID");
                                            if(seqInfo != null) {
                                                if(seqInfo.get(seq) == null) {
                                                    seqInfo.put(seq, exposureType);
                                                }
                                            } else {
                                                Map<Integer, String> inputSeqInfo = new HashMap<>();
                                                inputSeqInfo.put(seq, exposureType);
                                                webViewSeqMap.put(location, inputSeqInfo);
                                            }

                                            // getJSONArray requires protectedResources here. When
                                            // it is missing the exception ends the whole loop, and
                                            // promotions already added stay in the list.
                                            JSONArray protectedResources = webViewJSONObject.getJSONArray("protectedResources");
                                            for(int index=0; index<protectedResources.length(); ++index) {
                                                String key = String.valueOf(seq) + "_" + protectedResources.getJSONObject(index).getString("code");
                                                String value = protectedResources.getJSONObject(index).getString("token");
                                                targetingTokens.put(key, value);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // forDeepLink true skips isAvailableToday but still applies the
                                // location, cache and heap filters.
                                List<JSONObject> availablePromotionList = getAvailablePromotionList(location, promotionList, true);
                                if(!open(availablePromotionList)) {
                                    Log.d(TAG, "WebViewPopup failed");
                                    isCalledPromotion = false;
                                    showAlertDialog(activity, "-5211103");
                                    return;
                                }

                                if(configuration == null) {
                                    configuration = new PromotionViewConfiguration.Builder().build();
                                }
                                // The callback is stored only after open() succeeds, so a failed
                                // /show leaves any earlier value unchanged.
                                Promotion.this.callbackKit = callback;

                                if(!TextUtils.isEmpty(close)) {
                                    Log.d(TAG, "start close deeplink.");
                                    // The close deep link is launched at once, before the dialog
                                    // is posted to the main thread.
                                    PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getCloseUri(close));
                                }

                                if(webViewObject != null) {
                                    long exposuredDate = webViewObject.optLong("exposedDate");
                                    // History is updated only for a positive server exposure time.
                                    // A missing exposedDate gives 0 and records nothing.
                                    if(exposuredDate > 0) {
                                        renewViewHistory(availablePromotionList, exposuredDate);
                                    }
                                }

                                // A copy keeps the server's stroke color and dim flag for this
                                // dialog only.
                                PromotionViewConfiguration localConfiguration = configuration.copy();
                                // 추가 설정 처리
                                if(webViewObject != null) {
                                    String strokeColor = webViewObject.optString("strokeColor");
                                    String useDim = webViewObject.optString("useDim");

                                    localConfiguration.setStrokeColor(strokeColor);
                                    // Only "Y" or "N", in any case, changes dimming. An empty or
                                    // other value keeps the copied setting.
                                    if(useDim.equalsIgnoreCase("Y")) {
                                        localConfiguration.setUseDim(true);
                                    } else if(useDim.equalsIgnoreCase("N")) {
                                        localConfiguration.setUseDim(false);
                                    }
                                }
                                Log.d(TAG, location + " Configuration : " + localConfiguration.toString());

                                // This listener does not call the app's UIViewListener. On close
                                // it launches the callback deep link if one was given and clears
                                // the callback and the show guard. On reward it launches the
                                // reward deep link.
                                showPromotionDialog(activity, availablePromotionList, location, localConfiguration, new UIView.UIViewListener() {
                                    @Override
                                    public void onOpened() {
                                        Log.d(TAG, "onDeepLink Promotion Opened");
                                    }

                                    @Override
                                    public void onClosed() {
                                        Log.d(TAG, "onDeepLink Promotion Closed");
                                        if(!TextUtils.isEmpty(callback)) {
                                            Log.d(TAG, "start callback deeplink.");
                                            Uri uriCallback = PromotionDeepLinkManager.getCallbackUri(callback);
                                            PromotionDeepLinkManager.startDeepLink(uriCallback);
                                        }

                                        callbackKit = null;
                                        isCalledPromotion = false;
                                    }

                                    @Override
                                    public void onFailed() {
                                        Log.d(TAG, "onDeepLink Promotion Failed");
                                    }

                                    @Override
                                    public void onRewarded() {
                                        Log.d(TAG, "onDeepLink Promotion Rewarded");
                                        Uri uriReward = PromotionDeepLinkManager.getRewardedUri();
                                        PromotionDeepLinkManager.startDeepLink(uriReward);
                                    }
                                });
                            } else {
                                // A failed request clears the guard so later shows are not
                                // blocked, and reports -5211102.
                                Log.e(TAG, "Fail to get promotion data");
                                isCalledPromotion = false;
                                showAlertDialog(activity, "-5211102");
                            }
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5211101");
                    return;
                }

                break;
            }

            // Sends a close log with code 3 and dismisses the dialog. The dismiss listener then
            // clears promotionDialog, and the guard and callback are cleared here whether or not a
            // dialog existed.
            case "/close": {
                if(promotionDialog != null) {
                    promotionDialog.sendWebViewCloseLog(3);
                    promotionDialog.dismiss();
                }
                callbackKit = null;
                isCalledPromotion = false;
                break;
            }

            // Forwards a close to the wrapper from showWebView. Its onClosed clears the saved
            // state and notifies the original caller. If no wrapper is stored, nothing happens.
            case "/callback": {
                if(savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            }

            // The productCode parameter is passed to the dialog as the recognition code. Nothing
            // is sent unless the dialog is visible.
            case "/purchaseResult": {
                final String resultCode = uri.getQueryParameter("resultCode");
                final String resultMessage = uri.getQueryParameter("resultMessage");
                final String recognitionCode = uri.getQueryParameter("productCode");

                Log.d(TAG, "/purchaseResult"
                        + " resultCode: " + resultCode
                        + ", resultMessage: " + resultMessage
                        + ", productCode: " + recognitionCode);

                if(promotionDialog != null && promotionDialog.isShowing()) {
                    promotionDialog.sendPurchaseResult(resultCode, resultMessage, recognitionCode);
                }
                break;
            }

            default: {
                // undefined path
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5210102");
                return;
            }
        }

    }

    /**
     * Callback value from the current deep-link show, or null once that dialog has closed or
     * before any /show has succeeded.
     */
    public String getCallback() {
        return callbackKit;
    }

    /**
     * Returns true exactly when the stored version differs from VERSION, and stores VERSION in the
     * same step, so a second call returns false.
     */
    boolean isNewVersion(Context context) {
        boolean isUpdated = false;
        String saveVersion = PromotionDataManager.getVersion(context);
        String saveNewVersion = VERSION;

        if (!saveVersion.equals(saveNewVersion)) {
            isUpdated = true;
            PromotionDataManager.setVersion(context, saveNewVersion);
        }

        return isUpdated;
    }

    /**
     * Streams the URL into tempFile in 2048-byte chunks, then renames it to file, so file appears
     * only after a complete download. It returns true once the copy finishes, whether or not the
     * rename succeeds, and false on any IOException.
     */
    private boolean saveBitmapToFile(String fileUrl, File file, File tempFile) {
        try {
            URL url = new URL(fileUrl);
            InputStream is = url.openStream();
            OutputStream os = new FileOutputStream(tempFile);

            byte[] b = new byte[2048];
            int length;

            while ((length = is.read(b)) != -1) {
                os.write(b, 0, length);
            }

            is.close();
            os.close();

            if (tempFile != null && tempFile.canRead()) {
                if(tempFile.renameTo(file)) {
                    // After a successful rename the temporary path no longer exists, so this
                    // delete only removes a leftover.
                    tempFile.delete();
                }
            }
            return true;
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Caches one image under the last URL path segment in app files. For example, ".../img/a.png"
     * becomes "a.png", downloaded through "a.pngtemp". An existing file counts as cached without a
     * download. On failure any target file is removed and false is returned.
     */
    private boolean saveBitmapFromUrl(String imageUrl) {

        Context appContext = ActivityManager.getInstance().getApplicationContext();

        StringBuffer syLogstringBuffer = new StringBuffer();
        syLogstringBuffer.append("preLoading UiView imageUrl");
        syLogstringBuffer.append("\n");
        syLogstringBuffer.append(imageUrl);
        syLogstringBuffer.append("\n");

        String[] urlDistinction = imageUrl.split("/");
        String fileToSave = urlDistinction[urlDistinction.length - 1];
        String tempFileToSave = fileToSave + "temp"; // 파일 저장이 중간에 끊기는 증상 방지를 위한 임시 파일 작업.

        File file = new File(appContext.getFilesDir(), fileToSave);
        File tempFile = new File(appContext.getFilesDir(), tempFileToSave);

        boolean b = true;
        if (file != null && file.exists()) {
            syLogstringBuffer.append("preLoading UiView image is already cached");
            syLogstringBuffer.append("\n");
            syLogstringBuffer.append("preLoading UiView End");
            Log.v(TAG, syLogstringBuffer.toString());
        } else {
            boolean cacheSaveResult = saveBitmapToFile(imageUrl, file, tempFile);
            if (cacheSaveResult) {
                syLogstringBuffer.append("preLoading webViewPopUp image cache completed");
                syLogstringBuffer.append("\n");
                Log.v(TAG, syLogstringBuffer.toString());
            } else {
                if (file != null && file.exists()) {
                    file.delete();
                }
                b = false;
                Log.v(TAG, syLogstringBuffer.toString());
            }
        }
        return b;
    }

    /**
     * Fetches an image-type promotion's HTML and downloads every img src it names. It then
     * rewrites each src to the local file path and stores the rewritten HTML under the URL's last
     * segment. The processing runs off the HTTP callback, on the shared pool or on a new thread
     * when no pool exists.
     */
    private void getHTMLData(String fileUrl) {
        if(TextUtils.isEmpty(fileUrl)) {
            return;
        }

        final Context appContext = ActivityManager.getInstance().getApplicationContext();

        String[] urlArr = fileUrl.split("/");
        final String webViewFileName = urlArr[urlArr.length - 1];

        HttpAsyncTask htmlTask = new HttpAsyncTask(fileUrl, "GET");
        Map<String, String> args = new HashMap<>();
        htmlTask.execute(args, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String strData) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if(result.isSuccess()) {
                            List<String> matcherResultList = new ArrayList<String>();
                            // The lookbehind captures the src value after each <img src=" up to
                            // the next quote. For example, <img src="img/a.png"> yields
                            // "img/a.png". Only this exact spelling with double quotes is matched.
                            Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
                            Matcher m = imgTagParseRegex.matcher(strData);
                            while (m.find()) {
                                matcherResultList.add(m.group());
                            }

                            String[] nvpairs = new String[matcherResultList.size()];
                            // Splitting on the same pattern drops each src value and keeps the
                            // text around it, so there is usually one more piece than there are
                            // images.
                            String[] rawHtmlSplitResult = strData.split("(?<=<img src=\")[^\"]*");
                            StringBuffer htmlStringBuffer = new StringBuffer();
                            StringBuffer imageNameStringBuffer = new StringBuffer();
                            boolean b = true;

                            // A failed image is logged and marks the whole page as failed, but the
                            // loop goes on so the other images still get cached.
                            for (int i = 0; i < matcherResultList.size(); i++) {
                                String matcherResult = matcherResultList.get(i);
                                boolean isSavedBitmap = saveBitmapFromUrl(matcherResult);
                                if (!isSavedBitmap) {
                                    b = false;
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download FAIL.");
                                } else {
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download SUCCESS.");
                                }
                                String[] urlAll = matcherResult.split("/");
                                nvpairs[i] = urlAll[urlAll.length - 1];
                            }

                            for (int i = 0; i < rawHtmlSplitResult.length; i++) {
                                htmlStringBuffer.append(rawHtmlSplitResult[i]);
                                if ((i + 1) <= nvpairs.length) {
                                    htmlStringBuffer.append("file://" + appContext.getFilesDir() + "/");
                                    htmlStringBuffer.append(nvpairs[i]);
                                    imageNameStringBuffer.append(nvpairs[i] + "/");
                                }
                            }

                            // The page is stored only when every image downloaded. Otherwise
                            // getFileData keeps returning null, and the next preLoading fetches
                            // the page again.
                            if (b) {
                                Log.v(TAG, "WebViewFileName : " + webViewFileName + " / Image Download COMPLETE.");

                                PromotionDataManager.insertHtmlToDB(appContext, webViewFileName, htmlStringBuffer.toString());
                            }
                        }
                    }
                };

                ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();
                if(threadPool == null) {
                    Thread thread = new Thread(task);
                    thread.start();
                } else {
                    threadPool.execute(task);
                }
            }
        });
    }

    /**
     * Uses the preload list to warm caches and rebuild the seq map. Entries whose file URL has
     * today's day stored are skipped entirely: they are neither cached nor added to webViewSeqMap
     * or webViewEndDates.
     */
    private void preLoading(JSONArray showUrls) {

        Context appContext = ActivityManager.getInstance().getApplicationContext();

        // The seq map is replaced, not merged, so locations missing from this list lose their seq
        // types until a show response adds them back.
        webViewSeqMap = new HashMap<Integer, Map<Integer, String>>();
        ArrayList<JSONObject> preLoadingList = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < showUrls.length(); i++) {
                JSONObject webViewObject = showUrls.getJSONObject(i);
                preLoadingList.add(webViewObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < preLoadingList.size(); i++) {
            JSONObject webViewObject = preLoadingList.get(i);
            String fileUrl = webViewObject.optString("fileUrl");
            String date = PromotionDataManager.loadTransactions(appContext, fileUrl);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date date2 = new Date();
            String date2Result = dateFormat.format(date2);
            // loadTransactions returns the day string stored for this file URL, which is compared
            // with today's yyyyMMdd in the default locale.
            if (!date.equals(date2Result)) {
                JSONObject dataJsonObject = preLoadingList.get(i);
                String webViewTypeCd = dataJsonObject.optString("webViewTypeCd"); // 0 : 이미지

                StringBuffer syLogstringBuffer = new StringBuffer();
                syLogstringBuffer.append("preLoading UiView fileUrl");
                syLogstringBuffer.append("\n");
                syLogstringBuffer.append(fileUrl);
                syLogstringBuffer.append("\n");
                // Only type "0" needs its HTML and images cached ahead of time. Other types are
                // added to the seq map without caching.
                if (webViewTypeCd.equals("0")) {
                    String[] urlDistinction = fileUrl.split("/");
                    String fileName = urlDistinction[urlDistinction.length - 1];
                    String fileData = PromotionDataManager.getFileData(appContext, fileName);
                    if (fileData == null) {
                        Log.v(TAG, syLogstringBuffer.toString());
                        getHTMLData(fileUrl);
                    } else {
                        syLogstringBuffer.append("preLoading UiView fileUrl is already cached");
                        Log.v(TAG, syLogstringBuffer.toString());
                    }
                }

                // optInt returns 0 when webViewLoc or seq is missing, so such entries are filed
                // under location 0 or seq 0.
                int loc = dataJsonObject.optInt("webViewLoc");
                int seq = dataJsonObject.optInt("seq");
                if (!webViewSeqMap.containsKey(loc)) {
                    webViewSeqMap.put(loc, new HashMap<Integer, String>());
                }
                Map<Integer, String> seqInfo = webViewSeqMap.get(loc);
                // The first exposure type seen for a seq is kept, and later duplicates do not
                // overwrite it.
                if(seqInfo.get(seq) == null) {
                    String exposureType = dataJsonObject.optString("exposureType", "PID");
                    seqInfo.put(seq, exposureType);
                }

                // Keys are seq strings without the location, so one seq seen at several locations
                // keeps the last endDate written. A missing endDate is stored as 0.
                long webViewEndDate = dataJsonObject.optLong("endDate");
                try {
                    webViewEndDates.put(String.valueOf(seq), webViewEndDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "preLoading -  [ViewStatus] webViewSeqMap : " + webViewSeqMap.toString());
        Log.d(TAG, "preLoading -  [ViewStatus] webViewEndDates : " + webViewEndDates.toString());
    }

    /**
     * Prunes old history relative to the server's exposure time. A seq whose endDate is older than
     * exposedDate minus 30 days (2592000000 ms, that is 30 × 86400000) is removed from every
     * owner's history and from the end dates. Both maps are then persisted. For example, an
     * endDate 31 days before E is removed and one 29 days before E is kept.
     */
    private void removeExpiredPromotion(long exposuredDate) {
        JSONObject newWebViewEndDates = new JSONObject();

        Iterator<String> currentKeys = webViewEndDates.keys();
        String playerID = SessionImpl.getInstance().getPlayerID();
        while (currentKeys.hasNext()) {
            String seq = currentKeys.next();
            try {
                long endDate = webViewEndDates.getLong(seq);
                if(endDate < exposuredDate - HISTORY_RETENTION_PERIOD) {
                    // 이력 삭제
                    Iterator<String> pIDKeys = webViewHistorys.keys();
                    while (pIDKeys.hasNext()) {
                        String pIDKey = pIDKeys.next();
                        JSONObject pIDObject = webViewHistorys.getJSONObject(pIDKey);
                        pIDObject.remove(seq);
                    }
                } else {
                    newWebViewEndDates.put(seq, endDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The rebuilt object holds only the kept seqs, so a removed seq does not reach storage.
        webViewEndDates = newWebViewEndDates;

        Context appContext = ActivityManager.getInstance().getApplicationContext();
        PromotionDataManager.setEndDate(appContext, playerID, webViewEndDates.toString());
        PromotionDataManager.setOpenHistory2(appContext, playerID, webViewHistorys.toString());

        Log.d(TAG, "removeExpiredPromotion -  [ViewStatus] webViewEndDates : " + webViewEndDates.toString());
        Log.d(TAG, "removeExpiredPromotion -  [ViewStatus] webViewHistorys : " + webViewHistorys.toString());
    }

    /**
     * Appends exposedDate to the history of each shown promotion. The owner key is the character
     * ID for "CID" entries and the player ID otherwise, and missing levels are created on the way.
     * For player "p1" and seq 7, a first exposure E1 gives {"p1":{"7":[E1]}} and a second E2
     * extends it to [E1,E2]. "CID" entries are skipped when there is no character ID.
     */
    private void renewViewHistory(List<JSONObject> promotionList, long exposuredDate) {
        if(promotionList != null) {
            String playerID = SessionImpl.getInstance().getPlayerID();
            String characterID = NetworkExtensionCache.getInstance().get("NMCharacterID");

            for(JSONObject promotion: promotionList) {
                int seq = promotion.optInt("seq");
                String key = String.valueOf(seq);
                String exposureType = promotion.optString("exposureType", "PID");

                if(exposureType.equals("CID")) {
                    if(!TextUtils.isEmpty(characterID)) {
                        try {
                            if (!webViewHistorys.has(characterID)) {
                                // 최초 저장 사항
                                JSONArray arr = new JSONArray();
                                arr.put(exposuredDate);

                                webViewHistorys.put(characterID, new JSONObject().put(key, arr));
                            } else {
                                if (!webViewHistorys.getJSONObject(characterID).has(key)) {
                                    // 새로운 프로모션 히스토리 작성
                                    JSONArray arr = new JSONArray();
                                    arr.put(exposuredDate);
                                    webViewHistorys.getJSONObject(characterID).put(key, arr);
                                } else {
                                    // 기존 히스토리 추가
                                    JSONArray arr = webViewHistorys.getJSONObject(characterID).getJSONArray(key);
                                    arr.put(exposuredDate);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        if (!webViewHistorys.has(playerID)) {
                            // 최초 저장 사항
                            JSONArray arr = new JSONArray();
                            arr.put(exposuredDate);

                            webViewHistorys.put(playerID, new JSONObject().put(key, arr));
                        } else {
                            if (!webViewHistorys.getJSONObject(playerID).has(key)) {
                                // 새로운 프로모션 히스토리 작성
                                JSONArray arr = new JSONArray();
                                arr.put(exposuredDate);
                                webViewHistorys.getJSONObject(playerID).put(key, arr);
                            } else {
                                // 기존 히스토리 추가
                                JSONArray arr = webViewHistorys.getJSONObject(playerID).getJSONArray(key);
                                arr.put(exposuredDate);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The whole history object is persisted under the player ID, including character
            // entries, matching how onSignedSession loads it.
            Context appContext = ActivityManager.getInstance().getApplicationContext();
            PromotionDataManager.setOpenHistory2(appContext, playerID, webViewHistorys.toString());
            Log.d(TAG, "renewViewHistory -  [ViewStatus] webViewHistorys : " + webViewHistorys.toString());
        }
    }

    /**
     * Fetches the preload list unless one fetch is already in flight. On success it caches
     * content, prunes history and sets popupStatus to 2. On failure or bad JSON it sets 0. Either
     * way it then runs every queued show retry.
     */
    private void requestPromotionViewInfoForLoadImage() {
        HttpAsyncTask.HttpAsyncTaskListener asyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String strData) {
                if(result.isSuccess()) {
                    JSONObject webViewObject = null;
                    try {
                        webViewObject = new JSONObject(strData).getJSONObject("webView");
                        JSONArray showUrls = webViewObject.getJSONArray("webViews");
                        preLoading(showUrls);

                        long exposuredDate = webViewObject.optLong("exposedDate");
                        if(exposuredDate > 0) {
                            removeExpiredPromotion(exposuredDate);
                        }
                        // Status 2 is set only after preLoading and pruning, so retries run after
                        // it see the rebuilt seq map.
                        popupStatus = 2;
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        popupStatus = 0;
                    }
                } else {
                    popupStatus = 0;
                }

                // Each queued task calls showWebView with bQueue true. With status 2 it goes on to
                // a request. With 0 it fails through the bQueue check instead of queueing again,
                // so draining cannot loop.
                while(queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    Runnable task = queue.poll();
                    task.run();
                }
            }
        };

        // With a request in flight a second one is not sent. Callers that queued a task are served
        // by the first response.
        if(1 == popupStatus) {
            Log.v(TAG, "popupStatus : " + popupStatus);
        } else {
            SessionImpl sessionImpl = SessionImpl.getInstance();
            Context context = ActivityManager.getInstance().getApplicationContext();
            String marblePopUrl = sessionImpl.getUrl("marblePopUrl");
            String playerID = sessionImpl.getPlayerID();

            PromotionNetwork.requestPromotionViewInfo(context, marblePopUrl, playerID, asyncTaskListener);

            // Status 1 is set right after the request is issued and stays until the listener
            // writes 2 or 0.
            popupStatus = 1;
        }
    }

    /**
     * Builds the per-location request. The base URL is the session's "popupInfoUrl", or a built-in
     * default when that is empty, with "/v5/marblePop" appended. The body always has a player
     * entry, for example [{"playerId":"p1","exposures":[{"seq":7,"dates":[E1]}]}], and a second
     * character entry only when a character ID is cached.
     */
    private void requestPromotionViewInfo(int loc, JSONArray pidWebViewHistory, JSONArray cidWebViewHistory, HttpAsyncTask.HttpAsyncTaskListener asyncTaskListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String popupInfoUrl = sessionImpl.getUrl("popupInfoUrl");
        String marblePopUrl;

        if(TextUtils.isEmpty(popupInfoUrl)) {
            marblePopUrl = "http://popup.example";
        } else {
            marblePopUrl = popupInfoUrl;
        }
        marblePopUrl += "/v5/marblePop";

        String playerID = sessionImpl.getPlayerID();
        String characterID = NetworkExtensionCache.getInstance().get("NMCharacterID");

        JSONArray array = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("playerId", playerID);
            jsonObject.put("exposures", pidWebViewHistory);
            array.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(characterID)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("characterId", characterID);
                jsonObject.put("exposures", cidWebViewHistory);
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PromotionNetwork.requestPromotionViewInfo(context, marblePopUrl, playerID, loc, array, asyncTaskListener);
    }

    /**
     * Parses a response into the promotions whose file URL does not have today's day stored. It
     * returns an empty list for a non-zero resCode or bad JSON, since the exception leaves the
     * list as built so far.
     */
    private ArrayList<JSONObject> parseResponse(String result) {
        JSONArray promotionArray;
        ArrayList<JSONObject> showUrlList = new ArrayList<JSONObject>();
        Context appContext = ActivityManager.getInstance().getApplicationContext();

        try {
            JSONObject rootJSONObject = new JSONObject(result);
            int resCode = rootJSONObject.getInt("resCode");

            if (resCode == 0) {
                JSONObject webViewObject = rootJSONObject.getJSONObject("webView");
                promotionArray = webViewObject.getJSONArray("webViews");

                for (int i = 0; i < promotionArray.length(); i++) {
                    JSONObject webViewJSONObject = promotionArray.getJSONObject(i);
                    String fileUrl = webViewJSONObject.optString("fileUrl");
                    String date = PromotionDataManager.loadTransactions(appContext, fileUrl);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    Date date2 = new Date();
                    String date2Result = dateFormat.format(date2);

                    if (!date.equals(date2Result))
                        showUrlList.add(webViewJSONObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return showUrlList;
    }

    /**
     * Applies its gates in order, then chooses how to proceed from session and preload state.
     * bQueue true marks a retry from a queue. Such a retry fails if the session is still below
     * INITIALIZED or the preload did not reach status 2, rather than queueing again. The
     * duplicate-call check applies only to fresh calls.
     */
    public void showWebView(final int webViewLocation, final PromotionViewConfiguration configuration, final UIView.UIViewListener showViewListener, boolean bQueue) {
        SessionImpl iSession = SessionImpl.getInstance();
        SessionStatus status = iSession.getStatus();

        // compare with INITIALIZED is negative for states before it, for example NONE or
        // INITIALIZING.
        if (bQueue && (status.compare(SessionStatus.INITIALIZED) < 0)) {
            Log.e(TAG, "Fail to get zalvovanS constants");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
        } else if(bQueue && 2 > popupStatus) {
            // A retry that finds the preload failed (status 0) or still pending ends here.
            Log.e(TAG, "Fail to get popup Info");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
        } else if(!bQueue && isCalledPromotion) {
            // A fresh call while another show is active fails. This branch also clears the flag.
            Log.e(TAG, "Already API called : " + "showPromotionView");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
        } else if(TextUtils.isEmpty(SessionImpl.getInstance().getGameToken()) &&
                (webViewLocation < 801 || webViewLocation > 900)) {
            // Without a game token, only locations 801 to 900 may be shown. This is the same range
            // that starts at MONITORING.
            Log.w(TAG, "not authenticated.");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
        } else {
            // MAIN is shown only after the sign-in count passes the server threshold. With
            // threshold 3, a stored count of 3 is skipped and a count of 4 is shown.
            if (webViewLocation == MAIN) {
                String count = SessionImpl.getInstance().getUrl("skipCount");
                int skipCount = 3;
                if (!TextUtils.isEmpty(count)) {
                    try {
                        skipCount = Integer.parseInt(count);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (skipCount < 0) {
                        skipCount = 3;
                    }
                }

                Context appContext = ActivityManager.getInstance().getApplicationContext();
                long skipCountCur = PromotionDataManager.getSkipCount(appContext, SessionImpl.getInstance().getPlayerID());
                if(skipCountCur <= skipCount) {
                    Log.i(TAG, "skipped Promotion. (" + skipCountCur + ")");

                    if (showViewListener != null) {
                        showViewListener.onFailed();
                    }
                    isCalledPromotion = false;
                    return;
                }
            }
            // Set before any waiting, so a second fresh call made while this one waits in a queue
            // fails as a duplicate.
            isCalledPromotion = true;

            Runnable task;
            // Before the session has started, the retry goes on the session's own queue and
            // initialization begins.
            if (SessionStatus.NONE == status) {
                Log.d(TAG, "session not initialized. waiting...");
                task = new Runnable() {
                    @Override
                    public void run() {
                        showWebView(webViewLocation, configuration, showViewListener, true);
                    }
                };
                iSession.getQueue().add(task);
                iSession.initialize();
            } else if( SessionStatus.INITIALIZING == status) {
                // Initialization is already running, so the retry is only added to the session's
                // queue.
                Log.d(TAG, "session initialing.. waiting...");
                task = new Runnable() {
                    @Override
                    public void run() {
                        showWebView(webViewLocation, configuration, showViewListener, true);
                    }
                };
                iSession.getQueue().add(task);
            } else if(0 == popupStatus) {
                // The session is ready but no preload has run, or the last one failed. The retry
                // goes on this class's queue and a fetch starts, and its listener drains the
                // queue.
                Log.d(TAG, "popup not initialized. waiting...");
                task = new Runnable() {
                    @Override
                    public void run() {
                        showWebView(webViewLocation, configuration, showViewListener, true);
                    }
                };
                queue.add(task);

                requestPromotionViewInfoForLoadImage();
            } else if(1 == popupStatus) {
                // A fetch is already in flight, so queueing is enough and no second request is
                // made.
                Log.d(TAG, "popup initialing.. waiting...");
                task = new Runnable() {
                    @Override
                    public void run() {
                        showWebView(webViewLocation, configuration, showViewListener, true);
                    }
                };
                queue.add(task);
            } else {
                // Preload is done (status 2), so the request goes out with this location's
                // exposure history.
                final Map<Integer, String> seqInfo = webViewSeqMap.get(webViewLocation);
                JSONArray pidWebViewHistory = new JSONArray();
                JSONArray cidWebViewHistory = new JSONArray();

                String playerID = SessionImpl.getInstance().getPlayerID();
                String characterID = NetworkExtensionCache.getInstance().get("NMCharacterID");

                JSONObject playerIDWebViewHistorys = new JSONObject();
                try {
                    playerIDWebViewHistorys = webViewHistorys.getJSONObject(playerID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject characterIDWebViewHistorys = new JSONObject();
                // A character's history is read only when a character ID is cached. Otherwise
                // character-based seqs are sent empty.
                if(!TextUtils.isEmpty(characterID)) {
                    try {
                        characterIDWebViewHistorys = webViewHistorys.getJSONObject(characterID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(seqInfo != null) {
                    for(Map.Entry<Integer, String> entry: seqInfo.entrySet()) {
                        try {
                            JSONObject seqJsonObject = new JSONObject();
                            int key = entry.getKey();
                            seqJsonObject.put("seq", key);

                            // has() leaves out seqs with no recorded dates, so the server gets
                            // entries only for seqs already shown to that owner.
                            if(entry.getValue().equals("CID")) {
                                if(characterIDWebViewHistorys.has(String.valueOf(key))) {
                                    JSONArray jsonArray = characterIDWebViewHistorys.getJSONArray(String.valueOf(key));
                                    seqJsonObject.put("dates", jsonArray);
                                    cidWebViewHistory.put(seqJsonObject);
                                }
                            } else {
                                if(playerIDWebViewHistorys.has(String.valueOf(key))) {
                                    JSONArray jsonArray = playerIDWebViewHistorys.getJSONArray(String.valueOf(key));
                                    seqJsonObject.put("dates", jsonArray);
                                    pidWebViewHistory.put(seqJsonObject);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                requestPromotionViewInfo(webViewLocation, pidWebViewHistory, cidWebViewHistory, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(final Result result, final String strData) {
                        // Callback for a fresh or retried show: it builds candidates, records seq
                        // types and tokens, filters, records the exposure and opens the dialog.
                        if (result.isSuccess()) {
                            JSONArray webViews;
                            ArrayList<JSONObject> promotionList = new ArrayList<>();

                            Context appContext = ActivityManager.getInstance().getApplicationContext();
                            JSONObject webViewObject = null;
                            try {
                                JSONObject rootObject = new JSONObject(strData);
                                int resCode = rootObject.getInt("resCode");
                                if(resCode == 0) {
                                    webViewObject = rootObject.getJSONObject("webView");
                                    webViews = webViewObject.getJSONArray("webViews");
                                    for(int i=0; i<webViews.length(); ++i) {
                                        JSONObject webViewJSONObject = webViews.getJSONObject(i);

                                        String fileUrl = webViewJSONObject.optString("fileUrl");
                                        String date = PromotionDataManager.loadTransactions(appContext, fileUrl);
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                        Date date2 = new Date();
                                        String date2Result = dateFormat.format(date2);

                                        // Promotions whose file URL has today's day stored are
                                        // dropped here, and getAvailablePromotionList checks the
                                        // same day again.
                                        if (!date.equals(date2Result))
                                            promotionList.add(webViewJSONObject);

                                        // A missing seq throws and ends the parse loop. A
                                        // promotion already added before its seq was read stays in
                                        // the list.
                                        int seq = webViewJSONObject.getInt("seq");
                                        String exposureType = webViewJSONObject.optString("exposureType", "PID");
                                        if(seqInfo != null) {
                                            if(seqInfo.get(seq) == null) {
                                                seqInfo.put(seq, exposureType);
                                            }
                                        } else {
                                            Map<Integer, String> inputSeqInfo = new HashMap<>();
                                            inputSeqInfo.put(seq, exposureType);
                                            webViewSeqMap.put(webViewLocation, inputSeqInfo);
                                        }

                                        // optJSONArray allows a missing protectedResources here,
                                        // unlike the deep-link path.
                                        JSONArray protectedResources = webViewJSONObject.optJSONArray("protectedResources");
                                        if(protectedResources != null) {
                                            for (int index = 0; index < protectedResources.length(); ++index) {
                                                String key = seq + "_" + protectedResources.getJSONObject(index).getString("code");
                                                String value = protectedResources.getJSONObject(index).getString("token");

                                                targetingTokens.put(key, value);
                                            }
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // forDeepLink false keeps the day check, and the location, cache and
                            // heap filters follow.
                            List<JSONObject> availablePromotionList = getAvailablePromotionList(webViewLocation, promotionList, false);
                            // open() only checks that something is showable. On false the caller
                            // gets onFailed and the guard is released.
                            if(!open(availablePromotionList)) {
                                Log.d(TAG, "WebViewPopup failed");
                                if (showViewListener != null) {
                                    showViewListener.onFailed();
                                }
                                isCalledPromotion = false;
                            } else {
                                // Wraps the caller's listener so that closing clears the saved
                                // listener, the callback and the guard before the caller hears
                                // onClosed.
                                UIView.UIViewListener myViewListener = new UIView.UIViewListener() {
                                    @Override
                                    public void onOpened() {
                                        if(showViewListener!= null) {
                                            showViewListener.onOpened();
                                        }
                                    }

                                    @Override
                                    public void onClosed() {
                                        savedListener = null;
                                        callbackKit = null;
                                        isCalledPromotion = false;
                                        if(showViewListener!= null) {
                                            showViewListener.onClosed();
                                        }
                                    }

                                    @Override
                                    public void onFailed() {
                                        if(showViewListener!= null) {
                                            showViewListener.onFailed();
                                        }
                                    }

                                    @Override
                                    public void onRewarded() {
                                        if(showViewListener!= null) {
                                            showViewListener.onRewarded();
                                        }
                                    }
                                };
                                // Stored so that a /callback deep link can close through this
                                // wrapper.
                                savedListener = myViewListener;

                                // Read now, on the response thread, and handed to the main-thread
                                // post. A finishing activity is caught there.
                                final Activity activity = ActivityManager.getInstance().getActivity();

                                if(webViewObject != null) {
                                    long exposuredDate = webViewObject.optLong("exposedDate");
                                    if(exposuredDate > 0) {
                                        // The exposure is recorded when the list is ready to open,
                                        // before the dialog is actually shown.
                                        renewViewHistory(availablePromotionList, exposuredDate);
                                    }
                                }

                                // configuration is the parameter taken when show was called, so a
                                // later setViewConfiguration does not affect a show already in
                                // progress.
                                PromotionViewConfiguration localConfiguration = configuration.copy();
                                // 추가 설정 처리
                                if(webViewObject != null) {
                                    String strokeColor = webViewObject.optString("strokeColor");
                                    String useDim = webViewObject.optString("useDim");

                                    localConfiguration.setStrokeColor(strokeColor);
                                    if(useDim.equalsIgnoreCase("Y")) {
                                        localConfiguration.setUseDim(true);
                                    } else if(useDim.equalsIgnoreCase("N")) {
                                        localConfiguration.setUseDim(false);
                                    }
                                }
                                Log.d(TAG, webViewLocation + " Configuration : " + localConfiguration.toString());

                                showPromotionDialog(activity, availablePromotionList, webViewLocation, localConfiguration, myViewListener);
                            }
                        } else {
                            Log.e(TAG, "Fail to get promotion data");

                            if (showViewListener != null) {
                                showViewListener.onFailed();
                            }
                            isCalledPromotion = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the dialog on the main thread. It sets the session cookies, picks the theme, builds
     * the dialog and shows it, then reports onOpened. If the activity is finishing, it reports
     * onFailed instead.
     */
    public void showPromotionDialog(final Activity activity, final List<JSONObject> availablePromotionList, final int webViewLocation, final PromotionViewConfiguration configuration, final UIView.UIViewListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SessionImpl sessionImpl = SessionImpl.getInstance();
                String playerID = sessionImpl.getPlayerID();
                String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");

                Map<String, String> cookies = sessionImpl.getCookieForPromotionView();
                // Promotion cookies and then common cookies are set before the dialog is built.
                CookieHelper.setZalvovanCookies(activity, cookies);
                Map<String, String> commonCookies = sessionImpl.getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                int theme;
                // Lollipop and later use the Material no-action-bar theme. Older versions use a
                // translucent theme without a title bar.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                // Replaces any earlier reference. Only the dismiss listener sets it back to null.
                promotionDialog = new PromotionDialog(activity, webViewLocation, theme, availablePromotionList, gameInfoUrl, playerID, configuration, listener);
                promotionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        promotionDialog = null;
                    }
                });
                if (!activity.isFinishing()) {
                    // show() runs while the window cannot take focus, and focus is allowed again
                    // right after it returns.
                    promotionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    promotionDialog.show();
                    promotionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    Log.d(TAG, "WebViewPopup opened");

                    if (listener!= null) {
                        listener.onOpened();
                    }
                } else {
                    if (listener!= null) {
                        // On a finishing activity the guard is cleared only when a listener was
                        // given.
                        listener.onFailed();
                        isCalledPromotion = false;
                    }
                }
            }
        });
    }

    /**
     * Returns true when every img src in the stored HTML has its last path segment present as a
     * file, checked through Utils.isExistFile with the current activity. HTML without images also
     * returns true.
     */
    private boolean checkImageViewData(String strHtmlData) {
        boolean b = true;
        List<String> matcherResultList = new ArrayList<String>();
        List<String> matcherResultList2 = new ArrayList<String>();

        Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher m = imgTagParseRegex.matcher(strHtmlData);
        while (m.find()) {
            matcherResultList.add(m.group());
        }
        Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher m2 = linkTagParseRegex.matcher(strHtmlData);
        while (m2.find()) {
            matcherResultList2.add(m2.group());
        }

        if (matcherResultList.size() != 0) {
            for (int i = 0; i < matcherResultList.size(); i++) {
                String matcherResult = matcherResultList.get(i);
                String[] nvpairs = matcherResult.split("/");
                String fileName = nvpairs[nvpairs.length - 1];
                Activity activity = ActivityManager.getInstance().getActivity();
                boolean isExistFile = Utils.isExistFile(activity, fileName);
                // The first missing image ends the check with false.
                if (!isExistFile) {
                    return false;
                }
            }
        }

        return b;
    }

    private boolean checkImageHeapData(String strHtmlData) {
        boolean b = true;
        List<String> matcherResultList = new ArrayList<String>();
        List<String> matcherResultList2 = new ArrayList<String>();

        Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher m = imgTagParseRegex.matcher(strHtmlData);
        while (m.find()) {
            matcherResultList.add(m.group());
        }
        Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher m2 = linkTagParseRegex.matcher(strHtmlData);
        while (m2.find()) {
            matcherResultList2.add(m2.group());
        }

        if (matcherResultList.size() == 0) {
            b = true;
        } else {
            BitmapFactory.Options imageOption = new BitmapFactory.Options();
            imageOption.inJustDecodeBounds = true;
            long imageHeapSizeSum = 0;
            boolean exceptionoccur = false;
            for (int i = 0; i < matcherResultList.size(); i++) {
                String matcherResult = matcherResultList.get(i);
                try {
                    BitmapFactory.decodeStream(new URL(matcherResult).openConnection().getInputStream(), null, imageOption);
                    // Counts 4 bytes per pixel, truncated to whole megabytes per image. A
                    // 1080x1920 image is 8294400 bytes, which counts as 7 MB, and an image under 1
                    // MB counts as 0.
                    imageHeapSizeSum += ((imageOption.outWidth * imageOption.outHeight * 4) / (1024 * 1024));
                } catch (MalformedURLException e) {
                    exceptionoccur = true;
                } catch (IOException e) {
                    exceptionoccur = true;
                }
            }

            long heapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
            // Limit is 90% of the maximum heap in megabytes. With a 256 MB maximum the limit is
            // 230, so 100 MB in use plus 7 MB of images passes.
            long heapMaxSize = (long) ((Runtime.getRuntime().maxMemory() / (1024 * 1024)) * 0.9F);

            Log.v(TAG, "currentHeapSize : " + heapSize);
            Log.v(TAG, "maxHeapSize : " + heapMaxSize);
            Log.v(TAG, "imageHeapSizeSum : " + imageHeapSizeSum);
            Log.v(TAG, "exceptionFlag : " + exceptionoccur);

            if (heapSize + imageHeapSizeSum >= heapMaxSize) {
                b = false;
            } else {
                b = !exceptionoccur;
            }
        }

        return b;
    }

    /**
     * For a single promotion, a non-image type passes, and an image type passes only if its stored
     * HTML exists, every image file exists and the heap check passes. For several promotions, the
     * first non-image entry, or the first image entry whose stored images all exist, makes the
     * list pass. That path has no heap check.
     */
    private boolean checkPromotionList(List<JSONObject> showUrls) {
        boolean b = false;

        Activity activity = ActivityManager.getInstance().getActivity();
        if (1 == showUrls.size()) {
            JSONObject jsonObject = showUrls.get(0);
            String fileDataType = jsonObject.optString("webViewTypeCd", "");

            if (fileDataType.equals("0")) {
                Context appContext = activity.getApplicationContext();
                String fileData = PromotionDataManager.getFileData(appContext, getFileNameFromUrl(jsonObject));
                if (TextUtils.isEmpty(fileData)) {
                    Log.v(TAG, "fileData is null");
                } else {
                    if(!checkImageViewData(fileData)) {
                        Log.v(TAG, "imageViewData is null");
                    } else {
                        if (!checkImageHeapData(fileData)) {
                            Log.v(TAG, "heapSize is overflow");
                        } else {
                            b = true;
                        }
                    }
                }
            } else {
                b = true;
            }
        } else {
            for(JSONObject jsonObject : showUrls) {
                String fileDataType = jsonObject.optString("webViewTypeCd", "");

                // With several entries, reaching any non-image type is enough for the whole list
                // to pass.
                if(!fileDataType.equals("0")) {
                    b = true;
                    break;
                }

                Context appContext = activity.getApplicationContext();
                String fileData = PromotionDataManager.getFileData(appContext, getFileNameFromUrl(jsonObject));
                if(TextUtils.isEmpty(fileData)) {
                    continue;
                }

                if(checkImageViewData(fileData)) {
                    b = true;
                    break;
                }

            }

            if(!b) {
                Log.v(TAG, "fileData is null or imageViewData is null");
            }
        }

        return b;
    }

    /**
     * Only decides whether the list can be shown and opens nothing itself. It returns false for
     * null or empty input, otherwise the result of checkPromotionList.
     */
    private boolean open(List<JSONObject> showUrls) {

        boolean b = false;

        if(showUrls == null) {
            Log.w(TAG, "promotionList is null");
            return false;
        }

        Log.v(TAG, "open. promotionList size : " + showUrls.size());
        Log.d(TAG, "promotionList: " + showUrls);

        if(showUrls.size() > 0) {
            b = checkPromotionList(showUrls);
        }

        else {
            Log.v(TAG, "open. showUrls size is 0");
        }

        return b;
    }

    /**
     * Returns the last "/" segment of fileUrl, which is the key for stored HTML. A missing fileUrl
     * gives "", because "".split("/") returns a single empty string.
     */
    private String getFileNameFromUrl(JSONObject promotionJSONObj) {
        String[] urlDistinction = promotionJSONObj.optString("fileUrl", "").split("/");
        String urlResult = urlDistinction[urlDistinction.length - 1];

        return urlResult;
    }

    /**
     * A missing webViewLoc counts as location 0.
     */
    private boolean isSameLocation(int location, JSONObject promotionJSONObj) {
        int webViewLoc = promotionJSONObj.optInt("webViewLoc", 0);
        return location == webViewLoc;
    }

    /**
     * Returns false when the day stored for this file URL equals today's yyyyMMdd in the default
     * locale, and true otherwise.
     */
    private boolean isAvailableToday(JSONObject promotionJSONObj) {
        Activity activity = ActivityManager.getInstance().getActivity();

        String fileUrl = promotionJSONObj.optString("fileUrl");
        String date = PromotionDataManager.loadTransactions(activity.getApplicationContext(), fileUrl);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date2 = new Date();
        String date2Result = dateFormat.format(date2);

        return !date.equals(date2Result);
    }

    private boolean isImageViewType(JSONObject promotionJSONObj) {
        return promotionJSONObj.optString("webViewTypeCd").equals("0");
    }

    /**
     * Returns true only when the stored HTML exists and all its images are present. When the HTML
     * exists but an image is missing, the file and temp file named after the URL's last segment
     * are deleted. The stored HTML itself is left in place.
     */
    private boolean isCached(JSONObject promotionJSONObj) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String fileData = PromotionDataManager.getFileData(context, getFileNameFromUrl(promotionJSONObj));
        boolean b = false;
        if(!TextUtils.isEmpty(fileData)) {
            if(checkImageViewData(fileData)) {
                b = true;
            } else {
                File file = new File(context.getFilesDir(), getFileNameFromUrl(promotionJSONObj));
                file.delete();

                File tempFile = new File(context.getFilesDir(), getTempFileNameFromUrl(promotionJSONObj));
                tempFile.delete();
            }
        }

        return b;
    }

    /**
     * Checks whether one image fits in the heap at the given downscale. A scale of 0 becomes 1. If
     * the image does not fit at scale 1, scale 2 (a quarter of the pixels) is tried. For example,
     * 4000x3000 needs 45 MB at scale 1 and 11 MB at scale 2. A failure at any scale above 1
     * returns false.
     */
    private boolean checkHeapSize(int photoWidth, int photoHeight, int initScaleFactor) {
        boolean b = true;
        if (initScaleFactor == 0) {
            initScaleFactor = 1;
        }

        int scaleFactor = initScaleFactor;
        long heapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long heapMaxSize = (long) ((Runtime.getRuntime().maxMemory() / (1024 * 1024)) * 0.9F);
        long imageHeapSize = ((photoWidth / scaleFactor) * (photoHeight / scaleFactor) * 4) / (1024 * 1024);

        if (Build.VERSION.SDK_INT < 11) {
            // Before API 11, the native heap's allocated size stands in for the current heap in
            // the sum.
            heapSize = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        }
        Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + imageHeapSize + " / Current Heap Size : " + heapSize + " / Max Heap Size : " + heapMaxSize);

        if (heapSize + imageHeapSize >= heapMaxSize) {
            if (1 == scaleFactor) {
                scaleFactor = 2;
                imageHeapSize = ((photoWidth / scaleFactor) * (photoHeight / scaleFactor) * 4) / (1024 * 1024);
                b = !(heapSize + imageHeapSize >= heapMaxSize);
            } else {
                b = false;
            }
        }

        return b;
    }

    /**
     * Runs checkHeapSize for every local image of a cached page and fails on the first one that
     * does not fit. HTML with no images, or no stored HTML at all, returns false.
     */
    private boolean isAvailableHeapSize(JSONObject promotionJSONObj) {
        Activity activity = ActivityManager.getInstance().getActivity();
        String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotionJSONObj));
        if(!TextUtils.isEmpty(fileData)) {
            List<String> matcherResultList = new ArrayList<String>();
            Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
            Matcher m = imgTagParseRegex.matcher(fileData);
            while (m.find()) {
                matcherResultList.add(m.group());
            }

            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int deviceWidth = display.getWidth();
            int deviceHeight = display.getHeight();

            boolean b = false;
            for (int i = 0; i < matcherResultList.size(); i++) {
                String matcherResult = matcherResultList.get(i);
                String[] nvpairs = matcherResult.split("/");
                String fileName = nvpairs[nvpairs.length - 1];
                BitmapFactory.Options imageOption = new BitmapFactory.Options();
                imageOption.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(activity.getFilesDir() + "/" + fileName, imageOption);
                int photoWidth = imageOption.outWidth;
                int photoHeight = imageOption.outHeight;

                // Integer downscale from the device size. A 2160x3840 image on a 1080x1920 display
                // gives min(2, 2) = 2. An image smaller than the screen gives 0, which
                // checkHeapSize treats as 1.
                int scaleFactor = Math.min(photoWidth / deviceWidth, photoHeight / deviceHeight);
                b = checkHeapSize(photoWidth, photoHeight, scaleFactor);
                if(!b) return b;
            }

            return b;
        }
        return false;
    }

    /**
     * Filters in order, keeping input order: same location, then (for the deep link, or when the
     * day check passes) either a non-image type, or an image type that is fully cached and fits
     * the heap.
     */
    private List<JSONObject> getAvailablePromotionList(int location, List<JSONObject> showUrlList, boolean forDeepLink) {
        List<JSONObject> newPromotionList = new ArrayList<>();
        for(JSONObject promotionJSONObj : showUrlList) {
            if(isSameLocation(location, promotionJSONObj)) {
                if(forDeepLink || isAvailableToday(promotionJSONObj)) {
                    if(!isImageViewType(promotionJSONObj)) {
                        newPromotionList.add(promotionJSONObj);
                    }
                    else if(isCached(promotionJSONObj)) {
                        if (isAvailableHeapSize(promotionJSONObj)) {
                            newPromotionList.add(promotionJSONObj);
                        }
                    }
                }
            }
        }

        return newPromotionList;
    }

    /**
     * Temporary download name, the last URL segment plus "temp", matching the name used in
     * saveBitmapFromUrl.
     */
    private String getTempFileNameFromUrl(JSONObject promotionJSONObj) {
        String[] urlDistinction = promotionJSONObj.optString("fileUrl", "").split("/");
        String urlResult = urlDistinction[urlDistinction.length - 1];
        String tempFileName = urlResult + "temp"; // 파일 저장이 중간에 끊기는 증상 방지를 위한 임시 파일 작업.

        return tempFileName;
    }

    /**
     * Lets other components set or release the show guard directly.
     */
    public void setIsCalledPromotion(boolean isCalled) {
        isCalledPromotion = isCalled;
    }

    /**
     * Only URLs starting with one of the two exact prefix spellings are handled. It returns
     * everything after the first "action=", so a prefixed URL ending in "?action=abc" gives "abc".
     * Any other URL, or one without "action=", gives null.
     */
    public String getActionScript(String strUrl) {
        if (strUrl.startsWith("http://receiveRewardOk") || strUrl.startsWith("http://receiverewardok")) {
            int baseIdx = strUrl.indexOf("action=");

            if(baseIdx > -1) {
                String actionScript = strUrl.substring(baseIdx + "action=".length());
                Log.v(TAG, "reload url : " + actionScript);

                return actionScript;
            }
        }

        return null;
    }

    /**
     * Looks up the promotion by seq under currentLocation and sends a close log. csId, hId and sId
     * are -1 when segmentInfo or the field is missing. Nothing is sent when the seq is not found.
     */
    public void sendClosePromotionViewLog(int seq) {
        JSONObject joData = getWebViewData(seq);
        if (null != joData) {

            int seq2 = joData.optInt("seq", 0);
            int csId = -1;
            long hId = -1;
            long sId = -1;

            JSONObject segmentInfo = joData.optJSONObject("segmentInfo");
            if (null != segmentInfo) {
                csId = segmentInfo.optInt("csId", -1);
                hId = segmentInfo.optLong("hId", -1);
                sId = segmentInfo.optLong("sId", -1);
            }

            ZalvovanLog.closePopupView(currentLocation, seq2, csId, hId, sId);
        }
    }

    /**
     * Searches the list for currentLocation in order and returns the first entry whose seq
     * matches. It returns null when the location has no list, when the seq is absent, or when an
     * entry checked has no seq, because that JSONException is caught.
     */
    private JSONObject getWebViewData(int seq) {

        JSONObject joData = null;
        int seq2 = 0;
        if (showUrlMap.containsKey(currentLocation)) {
            try {
                List<JSONObject> list = showUrlMap.get(currentLocation);
                Iterator<JSONObject> i = list.iterator();

                do {

                    if (!i.hasNext())
                        return null;

                    joData = i.next();
                    seq2 = joData.getInt("seq");
                } while (seq != seq2);

            } catch (JSONException e) {
                joData = null;
                e.printStackTrace();
            }
        }

        return joData;
    }

    /**
     * Only logs. The argument has no effect.
     */
    public void setUseOrientation(boolean useDim) {
        Log.d(TAG, "setUseOrientation " + useDim);
        Log.w(TAG, "setUseOrientation deprecated.");
    }

    /**
     * Builds the same "seq_code" key that the show responses store, so productId must equal the
     * resource code. It returns null when no token was received.
     */
    public String getTargetingToken(int seq, String productId) {
        String key = String.valueOf(seq) + "_" + productId;
        return targetingTokens.get(key);
    }

    /**
     * Holder idiom: the instance is created when PromotionHolder is first used, and the JVM runs
     * that class initialization exactly once, even with several threads.
     */
    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }

    private static class PromotionHolder {
        static final Promotion instance = new Promotion();
    }
}
