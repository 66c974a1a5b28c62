/*
 * Shows a prompt asking the player to review the game, from one shared instance reached through
 * the static show, the IUIView show or a deep link. Each path checks the INTERNET permission, the
 * session token and the consult url, and asks the server for review information. It then applies a
 * stored per-player status and an open-count throttle, both keyed by pinId and the data version,
 * and downloads the background image before the ask dialog is posted to the main thread. From that
 * dialog the flow goes to an opinion web view, whose finished result leads to a reward dialog, or
 * ends with CLOSED; onActivityResult turns a canceled result into a reward and any other result
 * into an error dialog. The dialogs, active listener, review data, pinId and consult url are
 * instance fields shared by these steps, and each dismiss listener clears its dialog field so a
 * new prompt can open.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.OpinionContents;
import com.zalvovan.uiview.gamereview.ReviewUtil;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two entry styles: the IUIView methods forward host life-cycle calls and a show request,
 * while IDeepLink routes /show, /callback and /close uris into the same dialog flow.
 */
public class GameReview implements IUIView, IDeepLink {
    /**
     * Location registered through setLocation. A /show deep link is accepted only when its
     * "location" query parses to this exact value, and it stays 0 until setLocation is called.
     */
    public static int GAME_REVIEW;

    /**
     * Version information of this plug-in
     */
    public static final String VERSION = "4.10.0.1.1";

    /**
     * Holds the fully qualified class name. The constructor strips it to the simple name for its
     * version log line.
     */
    private static final String TAG = GameReview.class.getName();

    /**
     * Start the Game Review.
     *
     * @param listener :  Specifies the delegate object
     */
    public static void show(final GameReviewEventListener listener) {
        // Static entry point for the game. It resolves the current activity, which may be null,
        // and leaves every check to showReview; each failed check there is reported as FAILED.
        Log.APICalled("void GameReview.show()", null);

        // The activity is read once here, so the later network callbacks and dialogs use this
        // activity even if another one becomes current in the meantime.
        final Activity activity = ActivityManager.getInstance().getActivity();
        getInstance().showReview(activity, listener);
    }

    /**
     * @param location Location used to match deep link requests.
     */
    @Override
    public void setLocation(int location, int dummy) {
        // Only the first argument is kept; the second is ignored.
        GAME_REVIEW = location;
    }

    /**
     * Show Game review
     *
     * @param location Location to display (not used).
     * @param listener Specifies the delegate object
     */
    @Override
    public void show(int location, final UIView.UIViewListener listener) {
        // Adapts the four GameReviewState values to the matching UIViewListener callbacks. With a
        // null listener the review still runs, but its events are dropped. The location argument
        // plays no part.
        show(new GameReviewEventListener() {
            @Override
            public void onEvent(final GameReviewState state) {
                if (null == listener) {
                    return;
                }
                switch (state) {
                case OPENED:
                    listener.onOpened();
                    break;
                case CLOSED:
                    listener.onClosed();
                    break;
                case REWARDED:
                    listener.onRewarded();
                    break;
                case FAILED:
                    listener.onFailed();
                    break;
                default:
                    break;
                }
            }
        });

    }

    /**
     * Close Game Review.
     */
    @Override
    public void close() {
        // Dismisses whichever dialogs exist. Their dismiss listeners then send the matching events
        // and null the fields, so close leaves the active listener in place for those events.
        if (null != askReviewDialog) {
            askReviewDialog.dismiss();
        }

        if (null != rewardReviewDialog) {
            rewardReviewDialog.dismiss();
        }

        if (null != errorDialog) {
            errorDialog.dismiss();
        }
    }

    /**
     * Destroy Game Review's plug-in.
     */
    @Override
    public void onDestroy() {
        if (null != askReviewDialog) {
            askReviewDialog.dismiss();
        }

        if (null != rewardReviewDialog) {
            rewardReviewDialog.dismiss();
        }

        if (null != errorDialog) {
            errorDialog.dismiss();
        }

        // Unlike close, this also drops the active listener, so dialog callbacks that run
        // afterwards have no one to notify.
        listener = null;
    }

    /**
     * Forward life cycle method
     */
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
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Forward login(auth) and initialize result method */
    public void onInitializedSession() {
    }

    public void onUpdatedSession(int code) {
    }

    /**
     * Runs when a session is created. It sends a new-version log only the first time a given
     * VERSION runs on this device, because isNewVersion stores the version as it reports it.
     */
    public void onCreatedSession() {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        if(isNewVersion(context)) {
            final String VERSION = GameReview.VERSION;
            GameReviewLog.sendNewVersion(GameReview.class.getSimpleName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    public void onSignedSession() {
    }

    /**
     * Forward Activity Result method
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the review request code. A canceled result counts as the player returning
        // from the review step and earns the reward; any other result code is treated as a
        // failure.
        if (requestCode == GAME_REVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Comeback : review popup");

                // The ask dialog may still be on screen. Dismissing it runs its dismiss listener,
                // which nulls askReviewDialog so a later show is not rejected as already showing.
                if (null != askReviewDialog) {
                    if (askReviewDialog.isShowing()) {
                        askReviewDialog.dismiss();
                    }
                }

                // The reward dialog is only posted to the main looper here, so REWARDED below
                // reaches the listener before the dialog actually appears. CLOSED follows later,
                // when that dialog is dismissed.
                showRewardReviewDialog();

                if (null != listener) {
                    listener.onEvent(GameReviewState.REWARDED);
                }
            } else {
                // The error dialog's dismiss sends CLOSED and clears the active listener, which
                // ends the flow.
                showErrorDialog();
            }
        }
    }

    /**
     * Reports a deep-link failure as a one-button alert whose text is the localized message with
     * the error code in brackets, for example "<message> [-5611103]".
     */
    private void showAlertDialog(final Activity activity, final String code) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // If either string resource cannot be found, getString throws
            // Resources.NotFoundException, which the catch below absorbs, so no alert appears at
            // all.
            final String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error"));
            final String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm"));

            builder.setMessage(message + " [" + code + "]");
            // A null click listener means the button simply closes the alert.
            builder.setPositiveButton(confirm, null);

            // A finishing activity can no longer host a new window, so the alert is skipped rather
            // than shown on it.
            if (!activity.isFinishing()) {
                builder.create().show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the uri path. /show runs the same checks and server request as showReview but
     * reports each refusal as an alert with a DeepLinkError code. /callback and /close act on
     * state left by earlier calls, and any other path is answered with an alert.
     */
    @Override
    public void onDeepLink(final Uri uri) {
        final String TAG = GameReview.TAG;
        Log.d(TAG,  "onDeepLink: " + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        // Without an activity nothing can be shown, so this case is only logged and no error code
        // is raised.
        if(null == activity) {
            Log.w(TAG, "activity is null");
            return;
        }

        if(null == uri) {
            Log.w(TAG,  "onDeepLink: uri is null");

            final String code = DeepLinkError.ERROR_CODE_NULL_URI;
            showAlertDialog(activity, code);
            return;
        }

        final String path = uri.getPath();
        // Covers a uri that carries no path at all as well as an empty one.
        if(TextUtils.isEmpty(path)) {
            Log.w(TAG,  "path is null or empty.");

            final String code = DeepLinkError.ERROR_CODE_EMPTY_PATH;
            showAlertDialog(activity, code);
            return;
        }

        switch (path) {
        case "/show": {
            // All three query values may be null. callback and close are only used later, and only
            // when they are non-empty.
            final String location = uri.getQueryParameter("location");
            final String callback = uri.getQueryParameter("callback");
            final String close = uri.getQueryParameter("close");
            Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);

            try {
                // Integer.parseInt(null) also throws NumberFormatException, so a missing location
                // and a non-numeric one, such as "abc", both end in the catch below with the same
                // code as a mismatched number.
                if(Integer.parseInt(location) != GAME_REVIEW) {
                    Log.w(TAG, "not defined location.");

                    final String code = DeepLinkError.ERROR_CODE_NOT_DEFINED_LOCATION;
                    showAlertDialog(activity, code);
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.w(TAG, "wrong location.");

                final String code = DeepLinkError.ERROR_CODE_NOT_DEFINED_LOCATION;
                showAlertDialog(activity, code);
                return;
            }

            final Context context = activity.getApplicationContext();
            // Besides the permission check, this sets pinId, which keys the stored status and
            // count reads below.
            if (!initializeRewardReview(context)) {
                Log.w(TAG, "invalid configuration.");

                final String code = DeepLinkError.ERROR_CODE_INVALID_CONFIGURATION;
                showAlertDialog(activity, code);
                return;
            }

            final SessionImpl session = SessionImpl.getInstance();
            final String playerID = session.getPlayerID();
            final String gameToken = session.getGameToken();
            if(TextUtils.isEmpty(gameToken)) {
                Log.w(TAG,  "not authenticated.");

                final String code = DeepLinkError.ERROR_CODE_NOT_AUTHENTICATED;
                showAlertDialog(activity, code);
                return;
            }

            // Builds the review-info endpoint from the session's "reviewInfoPath", falling back to
            // a default path.
            final String url = getReviewInfoUrl();
            // Stored in the shared field because showOpinionDialog builds the opinion page address
            // from it later.
            reviewUrl = session.getUrl("reviewConsultUrl");
            if (TextUtils.isEmpty(reviewUrl)) {
                Log.w(TAG,  "reviewConsultUrl is null or empty.");

                final String code = DeepLinkError.ERROR_CODE_EMPTY_REVIEW_CONSULT_URL;
                showAlertDialog(activity, code);
                return;
            }

            // The listener runs when the request completes; every refusal inside it returns before
            // any dialog is created.
            GameReviewNetwork.requestGoodReview(url, playerID, gameToken, VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String response) {
                    if (!result.isSuccess()) {
                        Log.w(TAG, "Fail to get reviewInfo data");

                        final String code = DeepLinkError.ERROR_CODE_REVIEW_FAILED;
                        showAlertDialog(activity, code);
                        return;
                    }

                    try {
                        final JSONObject obj = new JSONObject(response);
                        // A response without "errorCode" yields -1, so it is treated as a server
                        // failure rather than success.
                        final int errorCode = obj.optInt("errorCode", -1);
                        if (ReviewErrorCode.NO_ERROR == errorCode) {
                            // Replaces the shared reviewInfo that the dialogs read, even if the
                            // checks below then refuse to show anything.
                            reviewInfo = new ReviewInformation(obj);

                            final String market = Configuration.getMarket();
                            if ( (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) &&
                                    TextUtils.isEmpty(reviewInfo.marketUrl.replace(GOOGLE_MARKET_PREFIX, ""))) {
                                Log.e(TAG, "Market url not supported" + reviewInfo.marketUrl + "\nPlease check your game config");
                                Log.w(TAG, "invalid reviewInfo configuration.");

                                final String code = DeepLinkError.ERROR_CODE_INVALID_REVIEW_INFO_CONFIGURATION;
                                showAlertDialog(activity, code);
                                return;
                            } else if (!Utils.isAvailableIntent(activity.getApplicationContext(), reviewInfo.marketUrl)) {
                                Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                                Log.w(TAG, "invalid reviewInfo configuration.");

                                final String code = DeepLinkError.ERROR_CODE_INVALID_REVIEW_INFO_CONFIGURATION;
                                showAlertDialog(activity, code);
                                return;
                            }

                            // A missing "accessCount" gives 0, which disables the throttle below,
                            // so the dialog opens on every request.
                            int accessCount = obj.optInt("accessCount", 0);

                            // A missing "open" flag counts as false, which refuses the review.
                            if (obj.optBoolean("open", false)) {
                                final Context context = activity.getApplicationContext();
                                // Status and count are stored per pinId and per
                                // reviewInfo.version, so a new data version from the server starts
                                // both from their stored defaults again.
                                final int reviewStatus = GameReviewDataManager.loadReviewStatus(context, pinId, reviewInfo.version);

                                if (USER_DO_NOT_SHOW == reviewStatus) {
                                    Log.d(TAG, "User clicked \"Do not show review\"");

                                    final String code = DeepLinkError.ERROR_CODE_USER_DO_NOT_SHOW;
                                    showAlertDialog(activity, code);
                                    return;
                                }

                                if (USER_ALREADY_REWARDED == reviewStatus) {
                                    Log.d(TAG, "User already rewarded");

                                    final String code = DeepLinkError.ERROR_CODE_ALREADY_REWARDED;
                                    showAlertDialog(activity, code);
                                    return;
                                }

                                // Counts earlier attempts for this player and version.
                                // showAskReviewDialog saves openCount + 1 each time it actually
                                // shows the dialog.
                                final int openCount = GameReviewDataManager.loadReviewCount(context, pinId, reviewInfo.version);

                                // accessCount == 0 : open every time.
                                if (0 != openCount && 0 < accessCount) {
                                    // Only every accessCount-th attempt opens the dialog. With
                                    // accessCount 3: count 0 shows and saves 1; count 1 gives 1 %
                                    // 3 = 1 and is skipped, saving 2; count 2 is skipped, saving
                                    // 3; count 3 gives 0 and shows again.
                                    if (0 != openCount % accessCount) {
                                        // Server Configuration Access Count Over. Skip.
                                        GameReviewDataManager.saveReviewCount(context, pinId, reviewInfo.version, openCount + 1);
                                        Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + openCount);
                                        Log.w(TAG, "Skipped because of access count");

                                        final String code = DeepLinkError.ERROR_CODE_SKIP_BECAUSE_OF_ACCESS_COUNT;
                                        showAlertDialog(activity, code);
                                        return;
                                    }
                                }

                                // The dialog is built only inside this callback, so it always
                                // waits for the image request to finish. The bitmap passed in is
                                // stored as given, null included.
                                GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                    @Override
                                    public void onGet(int requestCode, Bitmap bitmap) {
                                        reviewInfo.bgImgBitmap = bitmap;

                                        // Kept so the host can read it through getCallback while
                                        // the dialog is open; it is cleared when the dialog
                                        // closes.
                                        callbackKit = callback;

                                        if(!TextUtils.isEmpty(close)) {
                                            Log.d(TAG, "start close deeplink.");
                                            // The close deep link starts before the ask dialog is
                                            // shown.
                                            GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCloseUri(close));
                                        }

                                        // If no configuration was set, a default is built once and
                                        // kept in the field for later shows as well.
                                        if (null == configuration) {
                                            configuration = new GameReviewViewConfiguration.Builder().build();
                                        }

                                        // This listener becomes the active listener, so the reward
                                        // and error dialogs also report to it. It turns CLOSED and
                                        // REWARDED into outgoing deep links.
                                        showAskReviewDialog(activity, openCount, configuration, new GameReviewEventListener() {
                                            @Override
                                            public void onEvent(GameReviewState event) {
                                                switch (event) {
                                                case OPENED:
                                                    Log.d(TAG, "onDeepLink GameReview Opened");
                                                    break;
                                                case CLOSED:
                                                    Log.d(TAG, "onDeepLink GameReview Closed");

                                                    // Only a non-empty callback query value triggers the
                                                    // callback deep link.
                                                    if(!TextUtils.isEmpty(callback)) {
                                                        Log.d(TAG, "start callback deeplink.");
                                                        GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCallbackUri(callback));
                                                    }

                                                    callbackKit = null;
                                                    break;
                                                case REWARDED:
                                                    Log.d(TAG, "onDeepLink GameReview Rewarded");

                                                    GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getRewardedUri());
                                                    break;
                                                case FAILED:
                                                    Log.d(TAG, "onDeepLink GameReview Failed");
                                                    break;
                                                default:
                                                    break;
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // The server allowed the request but did not enable the prompt.
                                Log.w(TAG, "Not Opend : Please check your game config");
                                Log.w(TAG, "invalid reviewInfo configuration.");

                                final String code = DeepLinkError.ERROR_CODE_INVALID_REVIEW_INFO_CONFIGURATION;
                                showAlertDialog(activity, code);
                                return;
                            }
                        } else {
                            Log.w(TAG, "Fail to get reviewInfo data");

                            final String code = DeepLinkError.ERROR_CODE_REVIEW_FAILED;
                            showAlertDialog(activity, code);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Log.w(TAG, "Fail to get reviewInfo data");

                        final String code = DeepLinkError.ERROR_CODE_REVIEW_FAILED;
                        showAlertDialog(activity, code);
                        return;
                    }
                }
            });
            break;
        }
        // Delivers CLOSED to the wrapper saved by showReview. That wrapper clears savedListener
        // and callbackKit, so a repeated /callback does nothing. When no review started through
        // showReview is pending, this path does nothing.
        case "/callback": {
            if(null != savedListener) {
                savedListener.onEvent(GameReviewState.CLOSED);
            }

            break;
        }
        case "/close": {
            // A missing closeId reaches requestClose as null.
            final String closeId = uri.getQueryParameter("closeId");
            WebViewBroadcast.requestClose(null, closeId);
            break;
        }
        // Unknown paths end with an alert instead of being ignored.
        default:
            Log.w(TAG,  "undefined path.");

            final String code = DeepLinkError.ERROR_CODE_NOT_DEFINED_PATH;
            showAlertDialog(activity, code);
            return;
        }
    }

    /**
     * Game Review information model.
     */
    public static class ReviewInformation {
        /** Title at popup */
        public String title;
        /** Description at popup */
        public String description;
        /** Text on [to review] button */
        public String buttonMarket;
        /** Text on [opinion] button */
        public String buttonOpinion;
        /** Text on [later] before opinion button */
        public String buttonLater1;
        /** Text on [later] after opinion button */
        public String buttonLater2;
        /** Reward title at the end of review */
        public String rewardTitle;
        /** Reward description at the end of review */
        public String rewardDesc;
        /** Text on [confirm] button at the end of review */
        public String buttonClose;
        /** Market url to navigate */
        public String marketUrl;
        /** Background image url */
        public String bgImgUrl;
        /** Background bitmap from network */
        public Bitmap bgImgBitmap;
        /** Data version */
        public long version;
        /** Locale information */
        public String locale;

        /**
         * Every text field falls back to "", so none of them is null after construction. A missing
         * "version" gives 0, and bgImgBitmap stays null until the background download sets it.
         */
        public ReviewInformation(JSONObject jsonObject) {
            title = jsonObject.optString("title", "");
            description = jsonObject.optString("description", "");
            buttonMarket = jsonObject.optString("buttonMarket", "");
            buttonOpinion = jsonObject.optString("buttonOpinion", "");
            buttonLater1 = jsonObject.optString("buttonLater1", "");
            buttonLater2 = jsonObject.optString("buttonLater2", "");
            rewardTitle = jsonObject.optString("rewardTitle", "");
            rewardDesc = jsonObject.optString("rewardDesc", "");
            buttonClose = jsonObject.optString("buttonClose", "");
            // A missing "marketUrl" object makes optJSONObject return null, and getMarketUrl
            // then returns an empty url.
            marketUrl = getMarketUrl(jsonObject.optJSONObject("marketUrl"));
            bgImgUrl = jsonObject.optString("bgImgUrl", "");
            version = jsonObject.optLong("version", 0);
            locale = jsonObject.optString("locale", "");
        }

        private String getMarketUrl(JSONObject jsonObject) {
            final String market = Configuration.getMarket();
            String marketUrl = "";
            if (!TextUtils.isEmpty(market) && null != jsonObject) {
                if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                    marketUrl = jsonObject.optString("googlePackage");
                    // A value that already holds the prefix is kept unchanged, so the prefix is
                    // never doubled.
                    if (!marketUrl.contains("market://details?id=")) {
                        marketUrl = "market://details?id=" + marketUrl;
                    }
                } else if (market.equalsIgnoreCase("onestore") || market.equalsIgnoreCase("tStore")) {
                    marketUrl = jsonObject.optString("tStorePackage");
                } else {
                    // For an unrecognized market the returned url stays "".
                    Log.i(TAG, "Market not supported : " + market);
                }
            }

            return marketUrl;
        }
    }

    /**
     * Returns true and stores VERSION when the stored version differs, so the next call for the
     * same VERSION returns false.
     */
    boolean isNewVersion(Context context) {
        final String VERSION = GameReview.VERSION;

        if(!GameReviewDataManager.getVersion(context).equals(VERSION)) {
            GameReviewDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * Same checks and server request as the /show deep link, except that each refusal is reported
     * to the caller's listener as FAILED, and a wrapper listener is saved so a later /callback
     * deep link can close the flow.
     */
    private void showReview(final Activity activity, final GameReviewEventListener uiViewListener) {
        // A non-null askReviewDialog means one is on screen or about to be. A second request is
        // refused rather than stacking dialogs.
        if (null != askReviewDialog) {
            Log.w(TAG, "Dialog already showing");
            if (null != uiViewListener) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }

        if (null == activity) {
            Log.e(TAG, "Show review failed - Activity is null");
            if (null != uiViewListener) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }

        // Also sets pinId, which the status and count reads below depend on.
        if (!initializeRewardReview(activity.getApplicationContext())) {
            if (null != uiViewListener) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }

        SessionImpl session = SessionImpl.getInstance();
        String url = getReviewInfoUrl();
        // Stored before its check because showOpinionDialog reads the field later to build the
        // opinion page address.
        reviewUrl = session.getUrl("reviewConsultUrl");

        if (TextUtils.isEmpty(reviewUrl)) {
            Log.e(TAG, "reviewConsultUrl is null or empty.");
            if (null != uiViewListener) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }

        String playerID = session.getPlayerID();
        String gameToken = session.getGameToken();
        // Without a game token the player is not authenticated, so the request is not sent.
        if(TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            Log.w(TAG, "not authenticated.");
            if (null != uiViewListener) {
                uiViewListener.onEvent(GameReviewState.FAILED);
            }
            return;
        }

        GameReviewNetwork.requestGoodReview(url, playerID, gameToken, VERSION, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                final Context context = activity.getApplicationContext();
                if (result.isSuccess()) {
                    JSONObject obj = null;

                    try {
                        // A response body that is not valid JSON is reported as FAILED.
                        obj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        if (null != uiViewListener) {
                            uiViewListener.onEvent(GameReviewState.FAILED);
                        }
                        return;
                    }

                    final int errorCode = obj.optInt("errorCode", -1);
                    // Only used in the log line for server-side failures.
                    final String errorMessage = obj.optString("errorMessage", "");
                    if (ReviewErrorCode.NO_ERROR == errorCode) {
                        // Overwrites the shared reviewInfo before the market and status checks.
                        reviewInfo = new ReviewInformation(obj);

                        final String market = Configuration.getMarket();
                        // Same bare-prefix test as in onDeepLink: an empty googlePackage leaves
                        // only the prefix, which is refused.
                        if ( (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) &&
                                TextUtils.isEmpty(reviewInfo.marketUrl.replace(GOOGLE_MARKET_PREFIX, ""))) {
                            Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                            if (null != uiViewListener) {
                                uiViewListener.onEvent(GameReviewState.FAILED);
                            }
                            return;
                        } else if (!Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
                            Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                            if (null != uiViewListener) {
                                uiViewListener.onEvent(GameReviewState.FAILED);
                            }
                            return;
                        }

                        int accessCount = obj.optInt("accessCount", 0);

                        if (obj.optBoolean("open", false)) {
                            // USER_DO_NOT_SHOW and USER_ALREADY_REWARDED both stop the flow. Lower
                            // stored values let it continue.
                            int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                            if (USER_DO_NOT_SHOW == reviewStatus) {
                                Log.d(TAG, "User clicked \"Do not show review\"");
                                if (null != uiViewListener) {
                                    uiViewListener.onEvent(GameReviewState.FAILED);
                                }
                                return;
                            } else if (USER_ALREADY_REWARDED == reviewStatus) {
                                Log.d(TAG, "User already rewarded");
                                if (null != uiViewListener) {
                                    uiViewListener.onEvent(GameReviewState.FAILED);
                                }
                                return;
                            }

                            // Throttled exactly as in onDeepLink: only counts that are multiples
                            // of accessCount open the dialog, and skipped counts are still
                            // incremented.
                            final int openCount = GameReviewDataManager.loadReviewCount(context, pinId, reviewInfo.version);

                            // accessCount == 0 : open every time.
                            if (0 != openCount && 0 < accessCount) {
                                if (0 != openCount % accessCount) {
                                    // Server Configuration Access Count Over. Skip.
                                    GameReviewDataManager.saveReviewCount(context, pinId, reviewInfo.version, openCount + 1);
                                    Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + openCount);
                                    if (null != uiViewListener) {
                                        uiViewListener.onEvent(GameReviewState.FAILED);
                                    }
                                    return;
                                }
                            }

                            // Dialog creation waits for the background image, whatever bitmap the
                            // callback delivers.
                            GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                @Override
                                public void onGet(int requestCode, Bitmap bitmap) {
                                    reviewInfo.bgImgBitmap = bitmap;

                                    // Wraps the caller's listener so that CLOSED also clears
                                    // savedListener and callbackKit before the event is forwarded.
                                    // A null caller listener still gets this cleanup.
                                    final GameReviewEventListener listener = new GameReviewEventListener() {
                                        @Override
                                        public void onEvent(GameReviewState event) {
                                            if (GameReviewState.CLOSED == event) {
                                                savedListener = null;
                                                callbackKit = null;
                                            }
                                            if (null == uiViewListener) {
                                                return;
                                            }
                                            uiViewListener.onEvent(event);
                                        }
                                    };
                                    // Kept for the /callback deep link, which sends CLOSED through
                                    // this wrapper.
                                    savedListener = listener;

                                    if (null == configuration) {
                                        configuration = new GameReviewViewConfiguration.Builder().build();
                                    }

                                    showAskReviewDialog(activity, openCount, configuration, listener);
                                }
                            });
                        } else {
                            Log.w(TAG, "Not Opend : Please check your game config");
                            if (null != uiViewListener) {
                                uiViewListener.onEvent(GameReviewState.FAILED);
                            }
                            return;
                        }
                    } else {
                        // Any errorCode other than NO_ERROR counts as failure. The server message
                        // is only logged.
                        Log.e(TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
                        if (null != uiViewListener) {
                            uiViewListener.onEvent(GameReviewState.FAILED);
                        }
                        return;
                    }
                } else {
                    // The transport failed, so no response is examined.
                    if (null != uiViewListener) {
                        uiViewListener.onEvent(GameReviewState.FAILED);
                    }
                }
            }
        });
    }

    /**
     * Returns false only when the INTERNET permission is missing. Otherwise it records the current
     * player ID as pinId, which may be null or empty if no player is signed in.
     */
    private boolean initializeRewardReview(Context context) {
        final String internetPermission = "android.permission.INTERNET";
        if (!Utils.checkPermission(context, internetPermission)) {
            Log.e(TAG, "Permission Denied\nPlease Check AndroidManifest\n" +
                    "<uses-permission android:name=\"" + internetPermission + "\"/>\n");
            return false;
        }

        SessionImpl session = SessionImpl.getInstance();
        pinId = session.getPlayerID();

        return true;
    }

    /**
     * Creates and shows the ask dialog on the main looper, whatever thread the caller is on. It
     * makes uiViewListener the active listener and attaches a dismiss listener that decides the
     * next step from the button the player used.
     */
    private void showAskReviewDialog(final Activity activity, final int reviewOpenCount, final GameReviewViewConfiguration configuration, final GameReviewEventListener uiViewListener) {
        // Run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, since another show may have created a dialog
                // while this request was waiting for the network and image callbacks.
                if (null != askReviewDialog) {
                    Log.w(TAG, "Dialog already showing");
                    if (null != uiViewListener) {
                        uiViewListener.onEvent(GameReviewState.FAILED);
                    }
                    return;
                }

                // From here on the reward, error and opinion steps report to this listener through
                // the shared field.
                listener = uiViewListener;

                askReviewDialog = new AskReviewDialog(activity, android.R.style.Theme_Material_NoActionBar, configuration);
                askReviewDialog.setReviewInformation(reviewInfo);
                askReviewDialog.setPinId(pinId);

                // Reads the dialog's click flags in a fixed order: later, review, market, then
                // none. So a dismiss with no recorded click, such as a back press or close(), is
                // reported as CLOSED.
                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (askReviewDialog.getIsUserClickLater()) {
                            Log.i(TAG, "User clicked later button");

                            if (null != listener) {
                                listener.onEvent(GameReviewState.CLOSED);
                            }
                        } else if (askReviewDialog.getIsUserClickReview()) {
                            Log.i(TAG, "User clicked Review button");
                            // The flow continues in the opinion web view, so no event is sent yet.
                            showOpinionDialog();
                        } else if (askReviewDialog.getIsUserClickMarket()) {
                            // No event is sent here. The flow continues only if onActivityResult
                            // later receives the review request code, and the active listener is
                            // kept for that.
                            Log.i(TAG, "User clicked market button");
                        } else {
                            Log.i(TAG, "User clicked backpressed button");

                            if (null != listener) {
                                listener.onEvent(GameReviewState.CLOSED);
                            }
                        }

                        // Cleared after every branch so the guards in showReview and
                        // showAskReviewDialog accept the next request.
                        askReviewDialog = null;
                    }
                };

                if (!activity.isFinishing()) {
                    askReviewDialog.setOnDismissListener(onDismiss);

                    // The window is added while not focusable and made focusable right after
                    // show(), so adding it does not take focus at the moment it appears.
                    askReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    askReviewDialog.show();
                    askReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    GameReviewLog.showReviewView();

                    // Saving openCount + 1 only when the dialog really appears keeps the throttle
                    // count in step with dialogs actually seen.
                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, reviewOpenCount + 1);

                    if (null != listener) {
                        listener.onEvent(GameReviewState.OPENED);
                    }
                } else {
                    // The dialog was created but never shown, so the field is reset and FAILED is
                    // sent to the listener that was just stored.
                    askReviewDialog = null;
                    if (null != listener) {
                        listener.onEvent(GameReviewState.FAILED);
                    }
                }
            }
        });
    }

    /**
     * Opens the opinion page in the plug-in web view on the main looper. It uses the current
     * activity, the shared reviewUrl, pinId and configuration, so showReview or onDeepLink must
     * have set them first.
     */
    private void showOpinionDialog() {
        // Run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ActivityManager.getInstance().getActivity();

                final String gameCode = Configuration.getGameCode();
                // The page address is the consult url with "/game/<gameCode>/reply" appended. The
                // local variable shadows the field of the same name.
                final String reviewUrl = GameReview.this.reviewUrl + "/game/" + gameCode + "/reply";
                Log.d(TAG, "review url " + reviewUrl);

                // Cookies are written before the web view opens so the page's first load already
                // carries them.
                setCookie(activity, reviewUrl);
                String consultUrl = getConsultUrl(activity.getApplicationContext(), reviewUrl);

                WebView.contents(new OpinionContents(consultUrl, configuration.isUseDetailTitleBar()))
                        .config(toWebViewConfig(configuration))
                        .listener(new OnWebViewEventListener() {
                            @Override
                            public void onEvent(WebViewState event, WebViewResult result) {
                                // Only the closing of the web view matters; every other web view
                                // event is ignored.
                                if (WebViewState.CLOSED != event) {
                                    return;
                                }

                                // A result code of 1 means the opinion was finished, which leads
                                // to the reward dialog and its CLOSED event. Any other code ends
                                // the flow now with CLOSED.
                                if (1 == result.getResultCode()) {
                                    Log.i(TAG, "Finished Review");
                                    showRewardReviewDialog();
                                } else {
                                    if (null != listener) {
                                        listener.onEvent(GameReviewState.CLOSED);
                                    }

                                    final Context context = activity.getApplicationContext();
                                    final int reviewStatus = GameReviewDataManager.loadReviewStatus(context, pinId, reviewInfo.version);
                                    // Each unfinished opinion raises the stored status by one
                                    // until it reaches USER_DO_NOT_SHOW. Starting from 0, two such
                                    // closes make it 2, and later show attempts for the same pinId
                                    // and version then fail.
                                    if (reviewStatus < USER_DO_NOT_SHOW) {
                                        GameReviewDataManager.saveReviewStatus(context, pinId, reviewInfo.version, reviewStatus + 1);
                                    }
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Copies each option of the game's view configuration one-to-one into a WebViewConfig,
     * including the controller bar's back, forward, refresh, browser and share buttons.
     */
    private WebViewConfig toWebViewConfig(GameReviewViewConfiguration viewConfig) {
        final GameReviewViewConfiguration.ControllerBarConfiguration controllerBarConfig = viewConfig.getControllerBarConfiguration();

        final WebViewConfig.ControllerBarConfig controllerBar = new WebViewConfig.ControllerBarConfig()
                .useBack(controllerBarConfig.isUseBack())
                .useForward(controllerBarConfig.isUseForward())
                .useRefresh(controllerBarConfig.isUseRefresh())
                .useBrowser(controllerBarConfig.isUseBrowser())
                .useShare(controllerBarConfig.isUseShare());

        return new WebViewConfig()
                .useTitleBar(viewConfig.isUseTitleBar())
                .useDim(viewConfig.isUseDim())
                .strokeColor(viewConfig.getStrokeColor())
                .useProgressBar(viewConfig.isUseProgressBar())
                .useControllerBar(viewConfig.isUseControllerBar())
                .controllerBarConfig(controllerBar);
    }

    /**
     * The activity is read when the method is called, before the runnable runs, and the dialog is
     * created only if that activity is not finishing.
     */
    private void showRewardReviewDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(TAG, "User clicked : rewardReView Button");

                        final Context context = activity.getApplicationContext();
                        // Marking the player as rewarded makes later show attempts for this pinId
                        // and version stop with FAILED, so the reward is offered once per data
                        // version.
                        GameReviewDataManager.saveReviewStatus(context, pinId, reviewInfo.version, USER_ALREADY_REWARDED);

                        if (null != listener) {
                            listener.onEvent(GameReviewState.CLOSED);
                        }
                        // The flow is over, so the active listener is dropped and later dialog
                        // events go nowhere.
                        listener = null;

                        rewardReviewDialog = null;
                    }
                };

                if (!activity.isFinishing()) {
                    rewardReviewDialog = new RewardReviewDialog(activity, android.R.style.Theme_Material_NoActionBar, reviewInfo);

                    rewardReviewDialog.setOnDismissListener(onDismiss);

                    rewardReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    rewardReviewDialog.show();
                    rewardReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
    }

    /**
     * Shown when the review step returns with a result other than cancel. Its dismiss sends CLOSED
     * and ends the flow the same way the reward dialog does, but without changing the stored
     * status.
     */
    private void showErrorDialog() {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "User clicked : error reward confirm Button");

                        if (null != listener) {
                            listener.onEvent(GameReviewState.CLOSED);
                        }

                        listener = null;

                        errorDialog = null;
                    }
                };

                if (!activity.isFinishing()) {
                    errorDialog = new ErrorReviewDialog(activity, android.R.style.Theme_Material_NoActionBar);

                    // The back key and outside touches do not dismiss it, so the flow ends only
                    // through the dialog itself or through close and onDestroy.
                    errorDialog.setCancelable(false);
                    errorDialog.setOnDismissListener(onDismiss);

                    errorDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    errorDialog.show();
                    errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    // The failure is logged only when the dialog is really shown.
                    GameReviewLog.rewardFail();
                }
            }
        });
    }
    
    /**
     * Writes player, device, game and locale values as separate cookies for the opinion url.
     * nickName and userId both carry pinId, and NS_Lang holds the default locale's string form,
     * for example "en_US".
     */
    private void setCookie(Context context, String url) {
        final String device = Build.MODEL;
        final String osType = "ANDROID";
        final String gameVersion = Utils.getAppVersion(context);
        final String gameCode = Configuration.getGameCode();
        final String userId = pinId;

        String cookieString = "pinId=" + pinId +
                ";device=" + device +
                ";osType=" + osType +
                ";gameVersion=" + gameVersion +
                ";nickName=" + pinId +
                ";nickNameOpenFlag=1" +
                ";gameCode=" + gameCode +
                ";userId=" + userId +
                ";NS_Lang=" + Locale.getDefault();

        // Each name=value pair is set on its own, because CookieManager.setCookie reads its value
        // like a Set-Cookie header, where text after the first ';' would count as attributes
        // rather than as further cookies.
        final String[] cookieArray = cookieString.split(";");

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // getCookie returns null when no cookie exists for the url, and then nothing is expired.
        String oldCookie = cookieManager.getCookie(url);

        if (null != oldCookie) {
            String[] key = null;

            String[] cookies = oldCookie.split(";");

            loop_cookie:
            for (String cookie : cookies) {
                key = cookie.split("=");

                if (0 < key.length) {
                    // The loop stops after its first entry, so only the first cookie name found is
                    // set to expire, using an expiry date in the past.
                    cookieManager.setCookie(url, key[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
                    break loop_cookie;
                }
            }
        }

        for (String cookie : cookieArray) {
            cookieManager.setCookie(url, cookie);
        }

        // flush asks CookieManager to write its cookies to persistent storage.
        cookieManager.flush();
    }
    
    /**
     * Joins the gateway host, a "/" and the session's "reviewInfoPath", or "/review/v2/goodReview"
     * when none is configured, and passes the result through ReviewUtil.normalizeUrl.
     */
    private String getReviewInfoUrl() {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String url = sessionImpl.getUrl("reviewInfoPath");

        if (TextUtils.isEmpty(url)) {
            url = "/review/v2/goodReview";
        }

        String host = ReviewUtil.INSTANCE.getGatewayUrl();
        return ReviewUtil.INSTANCE.normalizeUrl(host + "/" + url);
    }
    
    /**
     * Appends the opinion page's query parameters to consultUrl. Every value is Uri-encoded; pinId
     * fills consultUserPinId, pinId, nickName and userId alike.
     */
    private String getConsultUrl(final Context context, String consultUrl) {
        final SessionImpl session = SessionImpl.getInstance();
        final String country = session.getCountryCode();
        String language = ConfigurationImpl.getInstance().getLanguage();
        // An empty configured language falls back to the default locale's string form, such as
        // "en_US".
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }
        final String osVersion = Build.VERSION.RELEASE;
        final String gameVersion = Utils.getAppVersion(context);
        final String device = Build.MODEL;

        // Fixed values sent as the osType, consultType and partnerCode parameters.
        final String osType = "DVTY0001";
        final String consultType = "SDTY0003";
        final String partnerCode = "zalvovan";

        final StringBuilder builder = new StringBuilder();
        builder.append(consultUrl);
        builder.append("?gameCode=");
        builder.append(Uri.encode(Configuration.getGameCode()));
        builder.append("&consultType=");
        builder.append(Uri.encode(consultType));
        builder.append("&consultUserPinId=");
        builder.append(Uri.encode(pinId));
        builder.append("&pinId=");
        builder.append(Uri.encode(pinId));
        builder.append("&nickName=");
        builder.append(Uri.encode(pinId));
        builder.append("&userId=");
        builder.append(Uri.encode(pinId));
        builder.append("&partnerCode=");
        builder.append(Uri.encode(partnerCode));
        builder.append("&osType=");
        builder.append(Uri.encode(osType));
        builder.append("&osVersion=");
        builder.append(Uri.encode(osVersion));
        builder.append("&gameVersion=");
        builder.append(Uri.encode(gameVersion));
        builder.append("&lcCountry=");
        builder.append(Uri.encode(country));
        builder.append("&lcLocale=");
        builder.append(Uri.encode(language));
        builder.append("&device=");
        builder.append(Uri.encode(device));
        builder.append("&channelUserId=");
        // The channel IDs travel as one encoded JSON-style string built by getChannelUserIDList,
        // which is empty when no channel has an ID.
        builder.append(Uri.encode(getChannelUserIDList()));
        builder.append("&nickNameOpenFlag=");
        builder.append("1");
        builder.append("&store=");
        builder.append(Uri.encode(Configuration.getMarket()));
        builder.append("&sdkVer=");
        builder.append(Uri.encode(Configuration.getSDKVersion()));
        builder.append("&nmlocalizedlevel=");
        builder.append(Uri.encode(Configuration.getLocalizedLevel()));

        // Extra parameters from NetworkExtensionCache are appended after the fixed ones; their
        // keys go in as they are, and only the values are encoded.
        Set<String> extensionKeySet = NetworkExtensionCache.getInstance().keySet();
        if (null != extensionKeySet) {
            for (String key : extensionKeySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.append("&").append(key).append("=").append(Uri.encode(value));
            }
        }

        String request = builder.toString();

        return request;
    }
    
    /**
     * Builds a flat object text of channel key to user ID, skipping empty IDs. Keys a→"1" and
     * b→"2" give {"a":"1","b":"2"}, while no IDs at all give "".
     */
    private String getChannelUserIDList() {
        final StringBuilder builder = new StringBuilder();

        Set<String> keys = ChannelManager.getInstance().getChannelKeys();
        if (null != keys) {
            for (String key : keys) {
                String channelUserId = ChannelManager.getInstance().getChannelID(key);
                if (!TextUtils.isEmpty(channelUserId)) {
                    // The first entry opens with {" and each later one starts with "," so that the
                    // separators fall between entries only.
                    if (0 == builder.length()) {
                        builder.append("{\"");
                    } else {
                        builder.append("\",\"");
                    }

                    builder.append(key);
                    builder.append("\":\"");
                    builder.append(channelUserId);
                }
            }
        }

        // The closing "} is added only when at least one entry was written.
        if (0 != builder.length()) {
            builder.append("\"}");
        }

        return builder.toString();
    }
    
    /**
     * Active listener for the current dialog flow. showAskReviewDialog sets it, and the reward
     * dialog, the error dialog and onDestroy clear it.
     */
    private GameReviewEventListener listener = null;
    /**
     * Wrapper saved by showReview, used only by the /callback deep link; it clears itself when it
     * receives CLOSED.
     */
    private GameReviewEventListener savedListener = null;
    
    /**
     * Player ID read by initializeRewardReview. It keys the stored status and count and fills the
     * cookies and the consult query.
     */
    private String pinId;
    
    /**
     * Non-null while an ask dialog exists; its dismiss listener resets it, and both show paths
     * refuse to start while it is set.
     */
    private AskReviewDialog askReviewDialog;
    private RewardReviewDialog rewardReviewDialog;
    private ErrorReviewDialog errorDialog;
    
    /**
     * Latest server review data, shared by the dialogs and by status writes; each request replaces
     * it.
     */
    private ReviewInformation reviewInfo;
    /**
     * Consult base url from the session, read later by showOpinionDialog.
     */
    private String reviewUrl;
    
    /**
     * View settings from setViewConfiguration, or the default built on first use.
     */
    private GameReviewViewConfiguration configuration;

    /**
     * Callback query value of the current /show deep link, cleared when that flow or the
     * showReview wrapper reports CLOSED.
     */
    private String callbackKit;

    public String getCallback() {
        return callbackKit;
    }
    
    /**
     * Private so that only the holder below creates the single instance. For example, TAG
     * "com.zalvovan.uiview.GameReview" is logged as "GameReview".
     */
    private GameReview() {
        android.util.Log.i(TAG, "[Plug-in Version] " + TAG.substring(TAG.lastIndexOf('.') + 1) + " : " + VERSION);
    }
    
    /**
     * The JVM initializes this holder class on the first getInstance call, which creates the
     * instance lazily and exactly once.
     */
    private static class GameReviewHolder {
        static final GameReview instance = new GameReview();
    }
    
    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }

    /**
     * Stores the configuration on the single instance. It applies to dialogs and web views shown
     * afterwards; a null value lets the next show build a default again.
     */
    public static void setViewConfiguration(final GameReviewViewConfiguration configuration) {
        final String params = "Parameters" + "\n" +
                "configuration : " + configuration;
        Log.APICalled("void GameReview.setViewConfiguration()", params);
        Log.d(TAG, params);

        getInstance().configuration = configuration;
    }

    /**
     * Stored review status values. Status reads compare against them, and showOpinionDialog's
     * increments stop once USER_DO_NOT_SHOW is reached.
     */
    private static final int USER_DO_NOT_SHOW = 2;
    private static final int USER_ALREADY_REWARDED = 3;

    /**
     * Same prefix that getMarketUrl prepends; removing it reveals an empty package.
     */
    private static final String GOOGLE_MARKET_PREFIX = "market://details?id=";
    
    /**
     * Only activity results with this request code are handled by onActivityResult.
     */
    public static final int GAME_REVIEW_REQUEST_CODE = 40407;
    
    /**
     * The server's errorCode must equal NO_ERROR for the response to be used.
     */
    static class ReviewErrorCode {
        static final int NO_ERROR = 0;
    }

    /**
     * Codes shown in brackets in the deep-link alerts, one for each reason a deep link is refused.
     */
    static class DeepLinkError {
        static final String ERROR_CODE_NULL_URI = "-5610100";
        static final String ERROR_CODE_EMPTY_PATH = "-5610101";
        static final String ERROR_CODE_NOT_DEFINED_PATH = "-5610102";
        static final String ERROR_CODE_NOT_DEFINED_LOCATION = "-5611101";
        static final String ERROR_CODE_INVALID_CONFIGURATION = "-5611102";
        static final String ERROR_CODE_NOT_AUTHENTICATED = "-5610001";
        static final String ERROR_CODE_EMPTY_REVIEW_CONSULT_URL = "-5611002";
        static final String ERROR_CODE_REVIEW_FAILED = "-5611103";
        static final String ERROR_CODE_INVALID_REVIEW_INFO_CONFIGURATION = "-5611104";
        static final String ERROR_CODE_USER_DO_NOT_SHOW = "-5611105";
        static final String ERROR_CODE_ALREADY_REWARDED = "-5611106";
        static final String ERROR_CODE_SKIP_BECAUSE_OF_ACCESS_COUNT = "-5611107";
    }

}
