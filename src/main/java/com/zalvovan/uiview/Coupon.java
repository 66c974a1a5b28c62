/*
 * Shows a coupon dialog over the current activity and passes the host's lifecycle events on to it.
 * The dialog opens either when the host calls show or when a deep link with path /show arrives.
 * Both paths check the current activity, the coupon URL and the game token, then call
 * showCouponDialog. That method sets cookies on the main thread, builds the dialog and reports
 * opened or failed to a listener. One instance from getInstance holds the shared state: the
 * configuration, the open dialog, the listener wrapped by show and the callback from the last
 * /show link.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.coupon.CouponDataManager;
import com.zalvovan.uiview.coupon.CouponDeepLinkManager;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.coupon.CouponLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves both as a UI view plug-in and as a deep-link handler; the constructor is private, so the
 * holder's instance is the only one.
 */
public class Coupon implements IUIView, IDeepLink {
    private static final String TAG = Coupon.class.getName();
    public static final String VERSION = "1.4.3.4002.1";

    /**
     * Null until setViewConfiguration stores one; show and the /show deep link build a default
     * from the builder while it is null and keep that default for later calls.
     */
    private CouponViewConfiguration configuration = null;

    /**
     * A /show deep link is rejected unless its location parameter parses to this value; being a
     * static int, it is 0 until setLocation runs.
     */
    public static int COUPON;

    /**
     * Wrapper listener from the latest showCoupon; a /callback deep link calls its onClosed, which
     * sets this field back to null, so a second /callback does nothing.
     */
    private UIView.UIViewListener savedListener;

    @Override
    public void setLocation(int location, int callbackLocation) {
        COUPON = location;
    }

    @Override
    public void show(int location, @Nullable final UIView.UIViewListener listener) {
        if (configuration == null) {
            configuration = new CouponViewConfiguration.Builder().build();
        }
        showCoupon(configuration, listener);
    }

    /**
     * Checks run in order (activity, coupon URL, game token), and the first one that fails reports
     * onFailed and returns before anything is shown.
     */
    private void showCoupon(CouponViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        String couponUrl = SessionImpl.getInstance().getUrl("couponUrl");
        if (TextUtils.isEmpty(couponUrl)) {
            Log.e(TAG, "couponUrl is null or empty.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        String session = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(session)) {
            Log.w(TAG, "not authenticated.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // The value loaded for this coupon URL is compared with today's date formatted as yyyyMMdd
        // in the default locale; an equal value skips the dialog for the day and reports onClosed
        // rather than onFailed.
        String before = CouponDataManager.loadTransactions(activity.getApplicationContext(), couponUrl);
        SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date currentDate = new Date();
        String currentDateStr = sdfFormat.format(currentDate);
        if (before.equals(currentDateStr)) {
            Log.i(TAG, "Not Show Today");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Closing also clears savedListener and callbackKit before passing the event on; the other
        // three events pass straight through, and each one allows a null caller listener.
        final UIView.UIViewListener listener = new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onClosed() {
                savedListener = null;
                callbackKit = null;
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
            }

            @Override
            public void onFailed() {
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
            }

            @Override
            public void onRewarded() {
                if (uiViewListener != null) {
                    uiViewListener.onRewarded();
                }
            }
        };

        // Kept so that a later /callback deep link can end this showing through the wrapper's
        // onClosed.
        savedListener = listener;

        showCouponDialog(activity, couponUrl, configuration, listener);
    }

    private void showCouponDialog(final Activity activity, final String couponUrl, final CouponViewConfiguration configuration,
                                  final UIView.UIViewListener uiViewListener) {
        // The checks above ran on the caller's thread; the dialog and its window are built in this
        // posted task on the main looper, so show and onDeepLink can be called from any thread.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Translucent no-title theme below Lollipop, Material no-action-bar theme from
                // Lollipop on.
                int theme = android.R.style.Theme_Translucent_NoTitleBar;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    theme = android.R.style.Theme_Material_NoActionBar;

                // Both cookie sets are written before the dialog is created, so they are in place
                // by the time it exists.
                setCouponCookie(activity.getApplicationContext(), couponUrl);

                Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                // Replaces any earlier reference in the field; the dismiss listener nulls the
                // field again, so close and the lifecycle methods see null once the dialog is
                // gone.
                couponDialog = new CouponDialog(activity, theme, couponUrl, gameInfoUrl, configuration, uiViewListener);
                couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        couponDialog = null;
                    }
                });

                // The activity may have started finishing between the checks and this posted task,
                // so this is checked again here; a finishing activity gets onFailed and no dialog.
                if (!activity.isFinishing()) {
                    // FLAG_NOT_FOCUSABLE is set only for the duration of show(); clearing it on
                    // the next line lets the shown window take focus and key input again.
                    couponDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    couponDialog.show();
                    couponDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    CouponLog.showCoupon();

                    if (uiViewListener != null) {
                        uiViewListener.onOpened();
                    }
                } else {
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                }
            }
        });
    }

    /**
     * Static entry point that logs the call, then stores the config on the single instance; it
     * takes effect on the next show, and a null config makes show build the default again.
     */
    public static void setViewConfiguration(CouponViewConfiguration config) {
        String log = "void Coupon.setViewConfiguration()";
        String msg = "Parameters\n";
        msg += "configuration : " + config;
        Log.APICalled(log, msg);
        Log.d(TAG, msg);

        Coupon.getInstance().configuration = config;
    }

    /**
     * Null before the first dialog is built and after its dismiss listener runs.
     */
    private CouponDialog couponDialog;

    /**
     * Only a dialog that is currently showing is dismissed.
     */
    @Override
    public void close() {
        if (couponDialog != null &&
                couponDialog.isShowing()) {
            couponDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        if (couponDialog != null &&
                couponDialog.isShowing()) {
            couponDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (couponDialog != null &&
                couponDialog.isShowing()) {
            couponDialog.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    /**
     * Unlike close, this dismisses whenever a dialog reference exists, whether or not it is
     * showing.
     */
    @Override
    public void onDestroy() {
        if (couponDialog != null) {
            couponDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Forwarded only while the dialog is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (couponDialog != null &&
                couponDialog.isShowing()) {
            couponDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion both tests and records the version, so the report goes out once after each
        // change of the stored value.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            String productCode = "Coupon";
            String version = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CouponLog.sendNewVersion(productCode, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int stage) {

    }

    /**
     * The message is the localized unexpected-error text followed by the code in square brackets,
     * with a confirm button that has no action; if a string lookup throws
     * Resources.NotFoundException, the trace is printed and no alert appears.
     */
    private void showAlertDialog(final Activity activity, String errorCode) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            String err_msg_unexpected_error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_coupon_unexpected_error"));
            String confirmMessage = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_coupon_confirm"));

            alert.setMessage(err_msg_unexpected_error + " [" + errorCode + "]");
            alert.setPositiveButton(confirmMessage, null);
            if (!activity.isFinishing()) {
                alert.create().show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the URI path to /show, /close or /callback; any other path gets an alert.
     * Without a current activity nothing happens, not even an alert, since the alert needs that
     * activity.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-6310100");
            return;
        }

        String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-6310101");
            return;
        }

        switch (path) {
            case "/show":
                // Any of these parameters may be null when absent from the URI.
                String location = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");

                Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);

                String couponUrl;
                try {
                    // A missing or non-numeric location makes parseInt throw; the catch below
                    // reports it with the same code as a location mismatch.
                    int locationInt = Integer.parseInt(location);
                    if (locationInt != COUPON) {
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-6311101");
                        return;
                    }

                    // couponUrl is assigned only inside the try, but every failing branch and the
                    // catch return, so it is set when control reaches the dialog code.
                    couponUrl = SessionImpl.getInstance().getUrl("couponUrl");
                    if (TextUtils.isEmpty(couponUrl)) {
                        Log.w(TAG, "couponUrl is null or empty.");
                        showAlertDialog(activity, "-6311002");
                        return;
                    }

                    String session = SessionImpl.getInstance().getGameToken();
                    if (TextUtils.isEmpty(session)) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-6310001");
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-6311101");
                    return;
                }

                // Exposed through getCallback; the /close path and this showing's onClosed reset
                // it to null.
                callbackKit = callback;

                // The close deep link is started before the dialog is posted, whenever a close
                // parameter was given.
                if (!TextUtils.isEmpty(close)) {
                    Log.d(TAG, "start close deeplink.");
                    CouponDeepLinkManager.startDeepLink(CouponDeepLinkManager.getCloseUri(close));
                }

                if (configuration == null) {
                    configuration = new CouponViewConfiguration.Builder().build();
                }
                // This path bypasses showCoupon, so the once-per-day check does not run and
                // savedListener is not set; onClosed starts the callback deep link only when a
                // callback parameter was given.
                showCouponDialog(activity, couponUrl, configuration, new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        Log.d(TAG, "onDeepLink Coupon Opened");
                    }

                    @Override
                    public void onClosed() {
                        Log.d(TAG, "onDeepLink Coupon Closed");
                        if (!TextUtils.isEmpty(callback)) {
                            Log.d(TAG, "start callback deeplink.");
                            CouponDeepLinkManager.startDeepLink(CouponDeepLinkManager.getCallbackUri(callback));
                        }
                        callbackKit = null;
                    }

                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onDeepLink Coupon Failed");
                    }

                    @Override
                    public void onRewarded() {
                        Log.d(TAG, "onDeepLink Coupon Rewarded");
                        // Each rewarded event starts the rewarded deep link; no parameter from the
                        // /show URI is used.
                        Uri uri = CouponDeepLinkManager.getRewardedUri();
                        CouponDeepLinkManager.startDeepLink(uri);
                    }
                });
                break;

            // Dismissing triggers the dismiss listener, which clears couponDialog; callbackKit is
            // cleared here even when no dialog exists.
            case "/close":
                if (couponDialog != null) {
                    couponDialog.dismiss();
                }
                callbackKit = null;
                break;

            // Runs the onClosed of the wrapper built by show, which clears both stored fields and
            // tells the host's listener; the dialog itself is not dismissed here.
            case "/callback":
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;

            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-6310102");
                break;
        }
    }

    /**
     * Callback from the latest /show deep link, or null before any or after the path resets it.
     */
    public String getCallback() {
        return callbackKit;
    }

    private String callbackKit;

    /**
     * Package-private; returns true and writes VERSION when the stored value differs from it. For
     * example, the first call after an update returns true and stores the new value, and the next
     * call returns false.
     */
    boolean isNewVersion(Context context) {
        boolean ret = false;

        String before = CouponDataManager.getVersion(context);
        String now = VERSION;

        if (!before.equals(now)) {
            ret = true;
            CouponDataManager.setVersion(context, now);
        }
        return ret;
    }

    /**
     * The coupon URL arrives as callbackUrl and is stored under reference; lang is
     * Locale.toString, such as en_US, and the same map is written to six cookie domains, each with
     * and without a leading dot.
     */
    private void setCouponCookie(Context context, String callbackUrl) {
        SessionImpl session = SessionImpl.getInstance();

        String marketType = com.zalvovan.Configuration.getMarket();

        String gameCode = com.zalvovan.Configuration.getGameCode();
        String gameToken = session.getGameToken();
        String reference = callbackUrl;
        String userId = session.getPlayerID();
        String timeZone = Utils.getTimeZone();
        String lang = java.util.Locale.getDefault().toString();
        String region = session.getRegion();

        Map<String, String> values = new HashMap<>();
        values.put("marketType", marketType);
        values.put("gameCode", gameCode);
        values.put("gameToken", gameToken);
        values.put("channelingCode", "100");
        values.put("userId", userId);
        values.put("reference", reference);
        values.put("couponVersion", com.zalvovan.Configuration.getSDKVersion());
        values.put("timeZone", timeZone);
        values.put("NS_Lang", lang);
        values.put("NS_Region", region);

        CookieHelper.setCookies(context, "zalvovan.net", values);
        CookieHelper.setCookies(context, ".zalvovan.net", values);
        CookieHelper.setCookies(context, "zalvovan.com", values);
        CookieHelper.setCookies(context, ".zalvovan.com", values);
        CookieHelper.setCookies(context, "zalvovan.com.cn", values);
        CookieHelper.setCookies(context, ".zalvovan.com.cn", values);
    }

    private String convertMarketType(String marketName) {
        String marketType = "001";

        if (marketName.equalsIgnoreCase("googleplay")) {
            marketType = "001";

        } else if (marketName.equalsIgnoreCase("onestore")) {
            marketType = "003";

        }
        return marketType;
    }

    /**
     * Class initialization creates the instance once, on the first call to getInstance.
     */
    private static class CouponHolder {
        static final Coupon instance = new Coupon();
    }

    public static Coupon getInstance() {
        return CouponHolder.instance;
    }

    /**
     * Private, so the holder's instance is the only one; it logs the plug-in version once at
     * creation.
     */
    private Coupon() {
        android.util.Log.i(TAG, "[Plug-in Version] Coupon : " + VERSION);
    }
}
