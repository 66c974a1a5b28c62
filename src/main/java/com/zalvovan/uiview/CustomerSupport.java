/*
 * Shows a customer-support web page in a full-screen dialog for an Android host, through one
 * shared instance. Before showing, it checks the INTERNET permission, a configured consult URL and
 * a game token. It then builds a query-string URL from session, configuration, device and channel
 * data and shows the dialog on the main thread. Requests arrive either through show(), which
 * reports to a UIViewListener, or through onDeepLink(), which handles "/show", "/close" and
 * "/callback" paths and answers failures with an alert carrying an error code. The dialog, the
 * pending callback name and the saved listener are shared fields that the close and dismiss
 * callbacks clear again.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDeepLinkManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.uiview.customersupport.CustomerSupportLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CustomerSupport implements IUIView, IDeepLink {

  private static final String TAG = CustomerSupport.class.getName();

  /**
   * Indexed by a location's offset from DEFAULT_LOCATION, so the order must match the LOC_
   * constants; getPageName turns FAQ (offset 1) into "faq".
   */
  private static final String[] CUSTOMER_SUPPORT_PAGE_NAMES = new String[] {
    "home",
    "faq",
    "consult",
    "guide",
    "myList"
  };

  public static final String VERSION = "1.4.3.4002.1";

  // LOCATION
  private static final int LOC_HOME = 0;
  private static final int LOC_FAQ = 1;
  private static final int LOC_INQUIRY = 2;
  private static final int LOC_GUIDE = 3;
  private static final int LOC_INQUIRY_HISTORY = 4;

  /**
   * Base that setLocation moves; every public location constant is this base plus a fixed offset.
   */
  private static int DEFAULT_LOCATION = LOC_HOME;

  /**
   * Non-final statics recomputed by setLocation, so with base 0 they run from HOME 0 to
   * INQUIRY_HISTORY 4, and callers must read them after any setLocation call.
   */
  public static int HOME = DEFAULT_LOCATION + LOC_HOME;
  public static int FAQ = DEFAULT_LOCATION + LOC_FAQ;
  public static int INQUIRY = DEFAULT_LOCATION + LOC_INQUIRY;
  public static int GUIDE = DEFAULT_LOCATION + LOC_GUIDE;
  public static int INQUIRY_HISTORY = DEFAULT_LOCATION + LOC_INQUIRY_HISTORY;

  // Default
  private String consultType = "SDTY0003";
  /**
   * consultType, partnerCode and osType are sent unchanged as URL parameters by getConsultUrl.
   */
  private String partnerCode = "zalvovan";

  private final String osType = "DVTY0001";

  /**
   * gameCode and pinId are filled by initializeConsult, which must run before getConsultUrl;
   * mobileNumber is added to the URL only when non-empty.
   */
  private String gameCode;
  private String mobileNumber;
  private String pinId;

  /**
   * Non-null from its creation in showCustomerSupportDialog until the dismiss listener clears it,
   * which is why every forward checks for null.
   */
  private CustomerSupportDialog customerSupportDialog;
  private CustomerSupportViewConfiguration configuration;
  /**
   * Holds the callback name from a "/show" deep link until the dialog closes or a "/close" link
   * arrives; getCallback exposes it.
   */
  private String callbackKit;

  /**
   * Static orientation taken at session creation; it is restored on dismiss and also used when
   * rotation is not enabled in the configuration.
   */
  private static int savedOrientation = 0;

  /**
   * When false, showing and dismissing the dialog leave the activity's orientation alone.
   */
  private boolean useOrientation = true;
  /**
   * Wrapper listener stored by showConsult; a "/callback" deep link calls its onClosed, which in
   * turn clears this field.
   */
  private UIView.UIViewListener savedListener;

  /**
   * Private, so the only instance is the one created by the holder class behind getInstance.
   */
  private CustomerSupport() {
    super();
    Log.i(TAG, "[Plug-in Version] CustomerSupport : " + VERSION);
  }

  @Override
  public void setLocation(int homeLoc, int inquiryHistoryLoc) {
    // Moves every location constant by homeLoc, for example homeLoc 10 gives HOME 10, FAQ 11 and
    // INQUIRY_HISTORY 14; being static, the shift applies to all callers.
    DEFAULT_LOCATION = homeLoc;
    HOME = DEFAULT_LOCATION + LOC_HOME;
    FAQ = DEFAULT_LOCATION + LOC_FAQ;
    INQUIRY = DEFAULT_LOCATION + LOC_INQUIRY;
    GUIDE = DEFAULT_LOCATION + LOC_GUIDE;
    INQUIRY_HISTORY = DEFAULT_LOCATION + LOC_INQUIRY_HISTORY;
  }

  @Override
  public void show(int location, UIView.UIViewListener listener) {
    // Builds a default configuration only when none exists, so one given to setViewConfiguration
    // is kept.
    if (configuration == null) {
      configuration = (new CustomerSupportViewConfiguration.Builder()).build();
    }

    // The activity may be null here; showConsult then reports onFailed.
    Activity activity = ActivityManager.getInstance().getActivity();

    showConsult(activity, location, configuration, listener);
  }

  @Override
  public void close() {
    if (customerSupportDialog != null) {
      customerSupportDialog.close();
    }
  }

  @Override
  public void onResume() {
    // Lifecycle events go to the dialog only while it is showing.
    if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
      customerSupportDialog.onResume();
    }
  }

  @Override
  public void onPause() {
    if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
      customerSupportDialog.onPause();
    }
  }

  @Override
  public void onStop() {

  }

  @Override
  public void onDestroy() {
    if (customerSupportDialog != null) {
      customerSupportDialog.close();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
      customerSupportDialog.onConfigurationChanged();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 40828 is forwarded to the dialog; every other result is ignored.
    if (requestCode == 40828 && customerSupportDialog != null) {
      customerSupportDialog.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreatedSession() {
    // isNewVersion stores VERSION as a side effect, so the new-version log is sent once after each
    // change of VERSION.
    if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
      String kitName = "CustomerSupport";
      String version = VERSION;
      String gamecode = ConfigurationImpl.getInstance().getGameCode();
      CustomerSupportLog.sendNewVersion(kitName, version, gamecode);
    }

    // The orientation captured here is what the dialog later restores when it is dismissed.
    savedOrientation = ActivityManager.getInstance().getActivity().getRequestedOrientation();
  }

  @Override
  public void onInitializedSession() {

  }

  @Override
  public void onSignedSession() {

  }

  @Override
  public void onUpdatedSession(int code) {

  }

  /**
   * Builds a localized message with the code in brackets, such as "<message> [-5510100]"; it is
   * skipped when the activity is finishing, and a missing string resource is only printed.
   */
  private void showAlertDialog(Activity activity, String errorCode) {
    try {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
      String message = activity.getString(
        Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_unexpected_error"));
      String confirm = activity.getString(
        Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_confirm"));

      alertDialog.setMessage(message + " [" + errorCode + "]");
      alertDialog.setPositiveButton(confirm, null);

      if (!activity.isFinishing()) {
        alertDialog.create().show();
      }
    } catch (Resources.NotFoundException exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public void onDeepLink(Uri uri) {
    // These codes are shown as-is in the alert, so each failing check below can be told apart.
    final String ERROR_CALLBACK_URI_IS_NULL = "-5510100";
    final String ERROR_CALLBACK_PATH_IS_NULL_OR_EMPTY = "-5510101";
    final String ERROR_CALLBACK_UNDEFINED_PATH = "-5510102";

    final String ERROR_SHOW_AUTHENTICATED_NO = "-5510001";
    final String ERROR_SHOW_CONSULT_URL_IS_NULL_OR_EMPTY = "-5511002";
    final String ERROR_SHOW_WRONG_LOCATION = "-5511101";
    final String ERROR_SHOW_INVALID_CONFIGURATION = "-5511102";

    com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

    Activity activity = ActivityManager.getInstance().getActivity();
    // With no activity no alert can be shown, so it returns without any message to the user.
    if (activity == null) {
      com.zalvovan.Log.w(TAG, "activity is null");
      return;
    }

    if (uri == null) {
      com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
      showAlertDialog(activity, ERROR_CALLBACK_URI_IS_NULL);
      return;
    }

    String path = uri.getPath();
    if (TextUtils.isEmpty(path)) {
      com.zalvovan.Log.w(TAG, "path is null or empty.");
      showAlertDialog(activity, ERROR_CALLBACK_PATH_IS_NULL_OR_EMPTY);
      return;
    }

    // Only "/show", "/close" and "/callback" are handled; any other path raises the undefined-path
    // alert.
    switch (path) {
      case "/show":
        // location is required, while callback and close are optional and only act when non-empty.
        String locationString = uri.getQueryParameter("location");
        final String callback = uri.getQueryParameter("callback");
        String closeFunc = uri.getQueryParameter("close");
        com.zalvovan.Log.d(TAG, "/show location: " + locationString + ", callback: " + callback + ", close: " + closeFunc);

        try {
          String consultUrl = SessionImpl.getInstance().getUrl("consultUrl");
          if (TextUtils.isEmpty(consultUrl)) {
            com.zalvovan.Log.w(TAG, "consultUrl is null or empty");
            showAlertDialog(activity, ERROR_SHOW_CONSULT_URL_IS_NULL_OR_EMPTY);
            return;
          }

          // A missing or non-numeric location makes parseInt throw NumberFormatException, which
          // the catch at the bottom turns into the wrong-location alert.
          int location = Integer.parseInt(locationString);
          // The number must equal one of the current, possibly shifted constants; with base 0, "5"
          // is rejected.
          if (location != HOME && location != FAQ && location != INQUIRY && location != GUIDE
            && location != INQUIRY_HISTORY) {
            com.zalvovan.Log.w(TAG, "not defined location.");
            showAlertDialog(activity, ERROR_SHOW_WRONG_LOCATION);
            return;
          }

          // Check IDs
          boolean isCheckPass = initializeConsult(activity.getApplicationContext());
          // initializeConsult also loads gameCode and pinId, which getConsultUrl needs, so it has
          // to run before the URL is built.
          if (!isCheckPass) {
            com.zalvovan.Log.w(TAG, "invalid configuration.");
            showAlertDialog(activity, ERROR_SHOW_INVALID_CONFIGURATION);
            return;
          }

          // Check Token
          if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            com.zalvovan.Log.w(TAG, "not authenticated.");
            showAlertDialog(activity, ERROR_SHOW_AUTHENTICATED_NO);
            return;
          }

          String url = getConsultUrl(activity.getApplicationContext(), consultUrl, location);
          com.zalvovan.Log.d(TAG, "url: " + url);

          // Show Consult View
          if (configuration == null) {
            configuration = (new CustomerSupportViewConfiguration.Builder()).build();
          }

          // Stored before the close deep link starts and before the dialog opens, so getCallback
          // returns it for that whole time.
          callbackKit = callback;
          // The close deep link is started right away, while the dialog is only posted to the main
          // thread and appears later.
          if (!TextUtils.isEmpty(closeFunc)) {
            com.zalvovan.Log.d(TAG, "start close deeplink.");
            Uri closeUri = CustomerSupportDeepLinkManager.getCloseUri(closeFunc);

            CustomerSupportDeepLinkManager.startDeepLink(closeUri);
          }

          // This listener is not stored in savedListener, so a later "/callback" link does not
          // reach it.
          showCustomerSupportDialog(activity, url, configuration, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
              com.zalvovan.Log.d(TAG, "onDeepLink CustomerSupport Opened");
            }

            @Override
            public void onClosed() {
              com.zalvovan.Log.d(TAG, "onDeepLink CustomerSupport Closed");
              // On close, the callback deep link fires only when a callback was given; callbackKit
              // is cleared in both cases.
              if (!TextUtils.isEmpty(callback)) {
                com.zalvovan.Log.d(TAG, "start callback deeplink.");
                Uri callbackUri = CustomerSupportDeepLinkManager.getCallbackUri(callback);

                CustomerSupportDeepLinkManager.startDeepLink(callbackUri);
              }

              callbackKit = null;
            }

            @Override
            public void onFailed() {
              com.zalvovan.Log.d(TAG, "onDeepLink CustomerSupport Failed");
            }

            @Override
            public void onRewarded() {
              com.zalvovan.Log.d(TAG, "onDeepLink CustomerSupport Rewarded");
              // A reward from the dialog is passed on as a deep link built by
              // CustomerSupportDeepLinkManager.
              Uri rewardUri = CustomerSupportDeepLinkManager.getRewardedUri();

              CustomerSupportDeepLinkManager.startDeepLink(rewardUri);
            }
          });
        } catch (NumberFormatException exception) {
          exception.printStackTrace();
          com.zalvovan.Log.w(TAG, "wrong location.");
          showAlertDialog(activity, ERROR_SHOW_WRONG_LOCATION);
        }
        break;
      case "/close":
        // dismiss runs the listener set in showCustomerSupportDialog, which restores orientation
        // and clears customerSupportDialog.
        if (customerSupportDialog != null) {
          customerSupportDialog.dismiss();
        }

        callbackKit = null;
        break;
      case "/callback":
        // Runs the saved wrapper's onClosed, which clears savedListener and callbackKit and
        // notifies the caller of show(); the dialog itself is not dismissed here.
        if (savedListener != null) {
          savedListener.onClosed();
        }
        break;
      default:
        com.zalvovan.Log.w(TAG, "undefined path.");
        showAlertDialog(activity, ERROR_CALLBACK_UNDEFINED_PATH);
        break;
    }
  }

  public String getCallback() {
    return callbackKit;
  }

  /**
   * Compares the stored version with VERSION and stores VERSION when they differ, so only the
   * first call after a change returns true.
   */
  boolean isNewVersion(Context context) {
    boolean result = false;
    String localVersion = CustomerSupportDataManager.getVersion(context);
    String konaVersion = VERSION;

    if (!localVersion.equals(konaVersion)) {
      CustomerSupportDataManager.setVersion(context, konaVersion);
      result = true;
    }

    return result;
  }

  /**
   * Checks run in this order: activity, initializeConsult, consult URL, game token; the first one
   * that fails calls onFailed and returns.
   */
  private void showConsult(Activity activity, int location,
    CustomerSupportViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
    if (activity == null) {
      if (uiViewListener != null) uiViewListener.onFailed();
      return;
    }

    // Check IDs
    boolean isCheckPass = initializeConsult(activity.getApplicationContext());
    if (!isCheckPass) {
      if (uiViewListener != null) uiViewListener.onFailed();
      return;
    }

    String consultUrl = SessionImpl.getInstance().getUrl("consultUrl");
    if (TextUtils.isEmpty(consultUrl)) {
      com.zalvovan.Log.e(TAG, "consultUrl: " + consultUrl);
      if (uiViewListener != null) uiViewListener.onFailed();
      return;
    }

    // Check Token
    if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
      com.zalvovan.Log.w(TAG, "not authenticated.");
      if (uiViewListener != null) uiViewListener.onFailed();
      return;
    }

    com.zalvovan.Log.d(TAG, "consultUrl: " + consultUrl);
    String url = getConsultUrl(activity.getApplicationContext(), consultUrl, location);
    com.zalvovan.Log.d(TAG, "url: " + url);

    // Check TodayNoShow

    final String today = CustomerSupportDataManager.loadTransactions(
      activity.getApplicationContext(), url);

    // Formats the current date as yyyyMMdd; if the date stored for this URL matches it, the page
    // is not shown today and the caller gets onClosed, not onFailed.
    SimpleDateFormat yesterdayDateFormat = new SimpleDateFormat("yyyyMMdd",
      Locale.getDefault());
    Date yesterday = new Date();
    String yesterDayResult = yesterdayDateFormat.format(yesterday);

    if (today.equals(yesterDayResult)) {
      com.zalvovan.Log.i(TAG, "Not Show Today");

      if (uiViewListener != null) uiViewListener.onClosed();

      return;
    }

    // The wrapper clears savedListener and callbackKit on close before passing the event on, so
    // the next show starts with no pending state.
    UIView.UIViewListener listener = new UIView.UIViewListener() {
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

    // Saved so a "/callback" deep link can deliver onClosed to the caller of show().
    savedListener = listener;
    // Show Consult View
    showCustomerSupportDialog(activity, url, configuration, listener);
  }

  /**
   * Fails only when INTERNET is not granted, logging the manifest line to add; on success it loads
   * gameCode and pinId for the URL.
   */
  private boolean initializeConsult(Context context) {
    boolean isCheckPass = true;

    boolean isPermissionGrantedInternet = Utils.checkPermission(context,
      Manifest.permission.INTERNET);

    StringBuffer errorMessage = new StringBuffer();
    if (!isPermissionGrantedInternet) {
      errorMessage.append("Permission Denied\n");
      errorMessage.append("Please Check AndroidManifest\n");
      errorMessage.append("<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
      isCheckPass = false;
    }

    if (!isCheckPass) {
      com.zalvovan.Log.i(TAG, errorMessage.toString());
      return isCheckPass;
    }

    this.gameCode = com.zalvovan.Configuration.getGameCode();

    SessionImpl sessionImpl = SessionImpl.getInstance();
    this.pinId = sessionImpl.getPlayerID();

    return isCheckPass;
  }

  /**
   * Logs the view event and then posts the work to the main looper, because the dialog and
   * orientation calls need the UI thread; onOpened or onFailed therefore arrive after this method
   * returns.
   */
  private void showCustomerSupportDialog(final Activity activity, final String url,
    final CustomerSupportViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {

    CustomerSupportLog.showConsultView();

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {

        com.zalvovan.Log.d(TAG, "useOrientation :" + useOrientation);
        if (useOrientation) {
          com.zalvovan.Log.d(TAG, "change Android Orientation");
          // Rotation enabled in the configuration allows sensor rotation; otherwise the
          // orientation saved at session creation is applied.
          if (configuration != null && configuration.isUseRotation()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
          } else {
            activity.setRequestedOrientation(savedOrientation);
          }
        }


        // The session's common cookies are set before the dialog is created.
        Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
        CookieHelper.setZalvovanCookies(activity, cookies);

        int themeId = 0;
        // API 21 and above use the Material no-action-bar theme, older versions the translucent
        // no-title theme.
        if (Build.VERSION.SDK_INT >= 21) {
          themeId = android.R.style.Theme_Material_NoActionBar;
        } else {
          themeId = android.R.style.Theme_Translucent_NoTitleBar;
        }
        com.zalvovan.Log.d(TAG, "consultUrl : " + url);

        customerSupportDialog = new CustomerSupportDialog(activity, themeId, url, configuration,
          uiViewListener);
        // On dismiss, orientation is restored on whatever activity ActivityManager holds then, and
        // the field is cleared so the next show creates a new dialog.
        customerSupportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            if (useOrientation) {
              com.zalvovan.Log.d(TAG, "restore saved Orientation");
              ActivityManager.getInstance().getActivity().setRequestedOrientation(savedOrientation);
            }

            customerSupportDialog = null;
          }
        });

        // For a finishing activity the new dialog is never shown and the listener gets onFailed
        // instead.
        if (!activity.isFinishing()) {
          // Show the dialog as not focusable, then clear FLAG_NOT_FOCUSABLE once it is shown.
          customerSupportDialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          );

          customerSupportDialog.show();

          customerSupportDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

          if (uiViewListener != null) uiViewListener.onOpened();
        } else {
          if (uiViewListener != null) uiViewListener.onFailed();
        }
      }
    });
  }

  /**
   * Every value is URI-encoded; pinId is sent under four keys, and for FAQ the string starts
   * "<consultUrl>?urlparam=faq&gameCode=…".
   */
  private String getConsultUrl(Context context, String consultUrl, int location) {
    String lcCountry = SessionImpl.getInstance().getCountryCode();

    String lcLocale = ConfigurationImpl.getInstance().getLanguage();
    if (TextUtils.isEmpty(lcLocale)) {
      // Falls back to the device locale string, such as "en_US", when no language is configured.
      lcLocale = Locale.getDefault().toString();
    }

    String osVersion = Build.VERSION.RELEASE;

    String gameVersion = Utils.getAppVersion(context);

    String device = Build.MODEL;

    StringBuffer buffer = new StringBuffer();
    buffer.append(consultUrl);
    buffer.append("?urlparam=");
    buffer.append(Uri.encode(getPageName(location)));
    buffer.append("&gameCode=");
    buffer.append(Uri.encode(gameCode));
    buffer.append("&consultType=");
    buffer.append(Uri.encode(consultType));
    buffer.append("&consultUserPinId=");
    buffer.append(Uri.encode(pinId));
    buffer.append("&pinId=");
    buffer.append(Uri.encode(pinId));
    buffer.append("&nickName=");
    buffer.append(Uri.encode(pinId));
    buffer.append("&userId=");
    buffer.append(Uri.encode(pinId));
    buffer.append("&partnerCode=");
    buffer.append(Uri.encode(partnerCode));
    buffer.append("&osType=");
    buffer.append(Uri.encode(osType));
    buffer.append("&osVersion=");
    buffer.append(Uri.encode(osVersion));
    buffer.append("&gameVersion=");
    buffer.append(Uri.encode(gameVersion));
    buffer.append("&lcCountry=");
    buffer.append(Uri.encode(lcCountry));
    buffer.append("&lcLocale=");
    buffer.append(Uri.encode(lcLocale));
    buffer.append("&device=");
    buffer.append(Uri.encode(device));
    buffer.append("&channelUserId=");
    // The whole channel JSON object is encoded into one parameter, and an empty string when there
    // are no channels.
    buffer.append(Uri.encode(getChannelUserIDList()));
    buffer.append("&nickNameOpenFlag=1");
    if (!TextUtils.isEmpty(mobileNumber)) {
      buffer.append("&mobileNumber=");
      buffer.append(Uri.encode(mobileNumber));
    }
    buffer.append("&store=");
    buffer.append(Uri.encode(com.zalvovan.Configuration.getMarket()));

    buffer.append("&sdkVer=");
    buffer.append(Uri.encode(com.zalvovan.Configuration.getSDKVersion()));

    buffer.append("&nmlocalizedlevel=");
    buffer.append(Uri.encode(com.zalvovan.Configuration.getLocalizedLevel()));

    // Extension-cache keys are appended as they are; only their values are encoded.
    Set<String> keys = NetworkExtensionCache.getInstance().keySet();
    if (keys != null) {
      for (String key : keys) {
        String value = NetworkExtensionCache.getInstance().get(key);
        buffer.append("&").append(key).append("=").append(Uri.encode(value));
      }
    }

    return buffer.toString();
  }

  /**
   * Subtracts the base to index the page names: with base 100, location 102 gives index 2,
   * "consult"; values outside the range give null.
   */
  private String getPageName(int location) {
    String pageName = null;

    if (DEFAULT_LOCATION <= location && INQUIRY_HISTORY >= location) {
      location = location - DEFAULT_LOCATION;
      pageName = CUSTOMER_SUPPORT_PAGE_NAMES[location];
    }

    return pageName;
  }

  /**
   * @return ChannelID JSON Object For remote Server, or an empty string if there is none.<br> example<br>
   * {<br>
   * "facebook" : "&lt;channel id&gt;", <br>
   * "google" : "&lt;channel id&gt;", <br>
   * "guest" : "&lt;channel id&gt;" <br>
   * } <br>
   */
  private String getChannelUserIDList() {
    // Builds the JSON by hand: the first entry opens with {" and later ones are joined with ",";
    // channels a=1 and b=2 give {"a":"1","b":"2"}, and channels with an empty ID are skipped.
    StringBuilder builder = new StringBuilder();

    Set<String> channelKeys = ChannelManager.getInstance().getChannelKeys();
    if (channelKeys != null) {
      for (String key : channelKeys) {
        String channelID = ChannelManager.getInstance().getChannelID(key);
        if (!TextUtils.isEmpty(channelID)) {
          if (builder.length() == 0) {
            builder.append("{\"");
          } else {
            builder.append("\",\"");
          }

          builder.append(key);
          builder.append("\":\"");
          builder.append(channelID);
        }
      }
    }

    // The closing "} is added only when at least one entry was written, so no channels gives "".
    if (builder.length() != 0) {
      builder.append("\"}");
    }

    return builder.toString();
  }

  /**
   * Takes effect on the next show and on the next dismiss, since both read the field when they
   * run.
   */
  public void setUseOrientation(boolean use) {
    com.zalvovan.Log.d(TAG, "setUseOrientation " + use);
    this.useOrientation = use;
  }

  /**
   * The JVM initializes this holder class once, on first access, so the instance is created lazily
   * and only once.
   */
  private static class CustomerSupportHolder {
    static final CustomerSupport instance = new CustomerSupport();
  }

  public static CustomerSupport getInstance() {
    return CustomerSupportHolder.instance;
  }

  /**
   * Replaces the configuration used by both show and "/show" deep links; passing null makes the
   * next show build a default one.
   */
  public static void setViewConfiguration(CustomerSupportViewConfiguration customerSupportViewConfiguration) {
    String method = "void CustomerSupport.setViewConfiguration()";
    String parameter = "Parameters\nconfiguration : " + customerSupportViewConfiguration;
    com.zalvovan.Log.APICalled(method, parameter);

    com.zalvovan.Log.d(TAG, parameter);

    CustomerSupport.getInstance().configuration = customerSupportViewConfiguration;
  }
}
