package com.zalvovan.uiview.customersupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.CustomerSupportViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSupportDialog extends Dialog {
    private static final String TAG = CustomerSupportDialog.class.getName();
    private final String MARKET_LINK_URL = "market://details?id=";

    public static final int UPLOAD_FILE_REQUEST_CODE = 40828;
    public static final String CUSTOMER_SUPPORT_SCHEME = "customersupport";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    private Activity activity;
    private String url;
    private CustomerSupportViewConfiguration configuration;
    private UIView.UIViewListener uiViewListener;
    private int systemUiVisibility;
    private String trackingId;

    private boolean savedDisplayCutout = false;
    private List<Rect> savedBoundingRect;
    private int savedOrientation;
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;

    private Context resourceContext;

    private WebView webView;
    private FrameLayout webViewFame;
    private FrameLayout fullScreenView;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private Button closeButton;
    private View errorView;
    private LinearLayout controllerLayout;
    private Button floatingBackButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;

    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    private CustomerSupportFileUploader fileUploader;
    private ValueCallback<Uri> valueCallback;
    private ValueCallback<Uri[]> valueCallbackForLollipop;

    /*package*/ CustomerSupportWebViewClient customerSupportWebViewClient;
    /*package*/ CustomerSupportWebChromeClient customerSupportWebChromeClient;

    public CustomerSupportDialog(Activity activity, final int theme, String url,
                                 CustomerSupportViewConfiguration configuration,
                                 UIView.UIViewListener uiViewListener) {
        super(activity, theme);

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        createWebView();
        modifyResourcesLocale();
        initViews();

        if (null != webView) {
            if (null != configuration && false == configuration.isUseLocalData()) {
                webView.loadUrl(url);
            }
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && null != webView) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && null != webView) {
            webView.onPause();
        }
    }

    public void onConfigurationChanged() {
        initViews();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasFocus) {

            CustomerSupportViewConfiguration.ImmersiveMode useImmersiveSticky = null;
            if (null == configuration) {
                useImmersiveSticky = CustomerSupportViewConfiguration.ImmersiveMode.NONE;
            } else {
                useImmersiveSticky = configuration.getUseImmersiveSticky();
            }

            if (useImmersiveSticky == CustomerSupportViewConfiguration.ImmersiveMode.NONE) {
                Window window = getWindow();
                if (null != window) {
                    View decorView = window.getDecorView();
                    if (null != decorView) {
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            } else if (useImmersiveSticky == CustomerSupportViewConfiguration.ImmersiveMode.USE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Window window = getWindow();
                    if (null != window) {
                        View decorView = window.getDecorView();
                        if (null != decorView) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void dismiss() {
        if(null != webView) {
            webView.loadUrl("about:blank");
        }

        activity = null;
        url = null;

        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (null != fullScreenView && fullScreenView.getVisibility() == View.VISIBLE) {
            if (null != customerSupportWebChromeClient) {
                customerSupportWebChromeClient.onHideCustomView();
            }
        } else if (null != webView && webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    public void close() {
        if (null != uiViewListener) {
            uiViewListener.onClosed();
        }
        dismiss();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPLOAD_FILE_REQUEST_CODE) {
            if (null != fileUploader && null == valueCallback && null == valueCallbackForLollipop) {
                if (null == data) {
                    Log.w(TAG, "data is null");
                    fileUploader.callJSCallback(String.valueOf(131073), "USER_CANCELED");
                    return;
                }

                Uri uri = data.getData();
                fileUploader.executeUpload(uri);
            }

            if (null != valueCallback) {
                if (null == data) {
                    valueCallback.onReceiveValue(null);
                    valueCallback = null;
                    Log.w(TAG, "data is null");
                    return;
                }

                Uri result = resultCode != Activity.RESULT_OK ? null : data.getData();
                valueCallback.onReceiveValue(result);
                valueCallback = null;
            }
            if (null != valueCallbackForLollipop) {
                if (null == data) {
                    valueCallbackForLollipop.onReceiveValue(null);
                    valueCallbackForLollipop = null;
                    Log.w(TAG, "data is null");
                } else {
                    Uri[] results = {resultCode != Activity.RESULT_OK ? null : data.getData()};
                    valueCallbackForLollipop.onReceiveValue(results);
                    valueCallbackForLollipop = null;
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(activity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }

        if (Build.VERSION.SDK_INT > 14) {
            webSettings.setTextZoom(100);
        }

        String commonWebViewVersion = CustomerSupportDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        String userAgent =
                webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion +
                        " CustomerSupport/1.4.3.4002.1";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);
        webSettings.setDomStorageEnabled(true);

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        fileUploader = new CustomerSupportFileUploader(activity, this, webView, UPLOAD_FILE_REQUEST_CODE);
        webView.addJavascriptInterface(fileUploader, "ZalvovanS");

        customerSupportWebViewClient = new CustomerSupportWebViewClient();
        customerSupportWebChromeClient = new CustomerSupportWebChromeClient();
        webView.setWebViewClient(customerSupportWebViewClient);
        webView.setWebChromeClient(customerSupportWebChromeClient);

        setOnApplyWindowInsetsListener();

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(layoutParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);
    }

    private void modifyResourcesLocale() {
        Locale locale = Locale.getDefault();
        if (null == locale) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration resConfig = activity.getApplicationContext().getResources().getConfiguration();
        if (null == resConfig) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale resLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList resLocaleList = resConfig.getLocales();
            if(resLocaleList.size() > 0) {
                resLocale = resLocaleList.get(0);
            }
        } else {
            resLocale = resConfig.locale;
        }

        String resLocaleStr = null == resLocale ? "" : resLocale.toString();
        Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + resLocaleStr);
        // If the default locale and the configuration locale are different from each other.
        if (false == locale.toString().equals(resLocaleStr)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resConfig.setLocales(new LocaleList(locale));
            } else {
                resConfig.locale = locale;
            }

            activity.getBaseContext().getResources().updateConfiguration(
                    resConfig, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(resConfig);
        }
    }

    private void initViews() {
        if (null != configuration && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_customersupport_dimmed_view"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_customersupport_view"));
        }

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    private void initCloseButton() {
        closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext()
                , "id", "nm_customersupport_close"));
        if (null == closeButton) {
            Log.w(TAG, "nm_customersupport_close is not found. nm_customersupport_view.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User Click : closeButton");
                    close();
                }
            });
        }
    }

    private void initTitleBar() {
        LinearLayout newTitlebarLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_titlebar"));
        if (null == newTitlebarLayout) {
            Log.w(TAG, "nm_customersupport_titlebar is not found. nm_customersupport_view.xml is modified?");
        } else {
            TextView newTitleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_title"));
            if (null == newTitleTextView) {
                Log.w(TAG, "nm_customersupport_title is not found. nm_customersupport_view.xml is modified?");
            } else {
                if (null != configuration && configuration.isUseTitleBar()) {
                    newTitlebarLayout.setVisibility(View.VISIBLE);
                } else {
                    newTitlebarLayout.setVisibility(View.GONE);
                }

                if (null != titlebarLayout) {
                    newTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
                }
                titlebarLayout = newTitlebarLayout;

                if (null != titleTextView) {
                    newTitleTextView.setText(titleTextView.getText());
                    newTitleTextView.setVisibility(titleTextView.getVisibility());
                }
                titleTextView = newTitleTextView;
            }
        }
    }

    private void initStroke() {
        String strokeColor = null == configuration ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        View titleStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_title_stroke_view"));
        if (null == titleStrokeView) {
            Log.w(TAG, "nm_customersupport_stroke_view is not found. nm_customersupport_view.xml is modified?");
        } else {
            try {
                int color = Color.parseColor(strokeColor);
                titleStrokeView.setBackgroundColor(color);
            } catch (NumberFormatException e) {
                int color = Color.parseColor("#FFCC00");
                titleStrokeView.setBackgroundColor(color);
            } catch (IllegalArgumentException e) {
                int color = Color.parseColor("#FFCC00");
                titleStrokeView.setBackgroundColor(color);
            }

            if (null != configuration && configuration.isUseDim()) {
                View dimmedStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_dimmed_stroke_view"));
                if (null == dimmedStrokeView) {
                    Log.w(TAG, "nm_customersupport_dimmed_stroke_view is not found. nm_customersupport_view.xml is modified?");
                } else {
                    int px = Utils.dpToPixel(7, getContext());
                    GradientDrawable drawable = (GradientDrawable) dimmedStrokeView.getBackground();
                    if (null != drawable) {
                        try {
                            int color = Color.parseColor(strokeColor);
                            drawable.setStroke(px, color);
                        } catch (NumberFormatException e) {
                            int color = Color.parseColor("#FFCC00");
                            drawable.setStroke(px, color);
                        } catch (IllegalArgumentException e) {
                            int color = Color.parseColor("#FFCC00");
                            drawable.setStroke(px, color);
                        }
                    }
                }
            }
        }
    }

    private void initErrorView() {
        View newErrorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_error_layout"));
        if (null == newErrorView) {
            Log.w(TAG, "nm_customersupport_error_layout is not found. nm_customersupport_view.xml is modified?");
        } else {
            if (((ViewGroup) newErrorView).getChildCount() >= 2) {
                View childView = ((ViewGroup) newErrorView).getChildAt(1);
                if (null != childView && childView instanceof TextView) {
                    if (null != resourceContext) {
                        try {
                            String errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                            if (!TextUtils.isEmpty(errorText)) {
                                ((TextView) childView).setText(errorText);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            newErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "errorView click");
                    if (null != webView) {
                        webView.reload();
                    }
                }
            });

            if (null != errorView) {
                newErrorView.setVisibility(errorView.getVisibility());
                newErrorView.setEnabled(errorView.isEnabled());
            }
            errorView = newErrorView;
        }
    }

    private void initWebView() {
        FrameLayout newWebViewFrame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_webview"));
        if (null == newWebViewFrame) {
            Log.w(TAG, "nm_customersupport_webview is not found. nm_customersupport_view.xml is modified?");
        } else {
            if (null != webView) {
                if (null != webView.getParent()) {
                    FrameLayout parent = (FrameLayout) webView.getParent();
                    parent.removeView(webView);
                }
                newWebViewFrame.addView(webView, 0);
            }

            FrameLayout frame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_frame"));
            if (null == frame) {
                Log.w(TAG, "nm_customersupport_frame is not found. nm_customersupport_view.xml is modified?");
            } else {
                if (null != fullScreenView) {
                    if (null != fullScreenView.getParent()) {
                        FrameLayout parent = (FrameLayout) fullScreenView.getParent();
                        parent.removeView(fullScreenView);
                    }
                    frame.addView(fullScreenView);
                }

                if (null != webViewFame) {
                    newWebViewFrame.setVisibility(webViewFame.getVisibility());
                    newWebViewFrame.setEnabled(webViewFame.isEnabled());
                }
                webViewFame = newWebViewFrame;
            }
        }
    }

    private void initFloatingBack() {
        Button newFloatingBackButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_floating_back"));
        if (null == newFloatingBackButton) {
            Log.w(TAG, "floatingBackButton is not found. nm_customersupport_view.xml is modified?");
        } else {
            newFloatingBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User Click : floatingBackButton");
                    if (null != webView && webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });

            if (null != configuration && configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newFloatingBackButton.getLayoutParams();
                params.bottomMargin = 16;
                newFloatingBackButton.setLayoutParams(params);
            }

            if (null != configuration && configuration.isUseFloatingBackButton()) {
                if (webView.canGoBack()) {
                    newFloatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    newFloatingBackButton.setVisibility(View.GONE);
                }
            }

            if (null != floatingBackButton) {
                newFloatingBackButton.setVisibility(floatingBackButton.getVisibility());
                newFloatingBackButton.setEnabled(floatingBackButton.isEnabled());
            }
            floatingBackButton = newFloatingBackButton;
        }
    }

    private void initController() {
        LinearLayout newControllerLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_controller"));
        if (null == newControllerLayout) {
            Log.w(TAG, "nm_customersupport_controller is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        ImageButton newBackPressedButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_backpressed"));
        if (null == newBackPressedButton) {
            Log.w(TAG, "nm_customersupport_backpressed is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        newBackPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                if (null != webView && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        ImageButton newForwardButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_forward"));
        if (null == newForwardButton) {
            Log.w(TAG, "nm_customersupport_forward is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        newForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (null != webView && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton newRefreshButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_refresh"));
        if (null == newRefreshButton) {
            Log.w(TAG, "nm_customersupport_refresh is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        newRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                if (null != webView) {
                    webView.reload();

                    if (null != refreshButton) {
                        refreshButton.setVisibility(View.GONE);
                    }

                    if (null != stopButton) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton newStopButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_stop"));
        if (null == newStopButton) {
            Log.w(TAG, "nm_customersupport_stop is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        newStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if (null != webView) {
                    webView.stopLoading();

                    if (null != stopButton) {
                        stopButton.setVisibility(View.GONE);
                    }

                    if (null != refreshButton) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton newBrowserButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_browser"));
        if (null == newBrowserButton) {
            Log.w(TAG, "nm_customersupport_browser is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        newBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (null != webView) {
                    String currentUrl = webView.getUrl();
                    if (!TextUtils.isEmpty(currentUrl)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton newShareButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_share"));
        if (null == newShareButton) {
            Log.w(TAG, "nm_customersupport_share is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        newShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (null != webView) {
                    String currentUrl = webView.getUrl();
                    if (!TextUtils.isEmpty(currentUrl)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        if (null != configuration && configuration.isUseControllerBar()) {
            newControllerLayout.setVisibility(View.VISIBLE);

            if (configuration.getControllerBarConfiguration().isUseBack()) {
                newBackPressedButton.setEnabled(true);
            } else {
                newBackPressedButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseForward()) {
                newForwardButton.setEnabled(true);
            } else {
                newForwardButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                newStopButton.setVisibility(View.VISIBLE);
                newRefreshButton.setVisibility(View.GONE);
                newStopButton.setEnabled(true);
                newRefreshButton.setEnabled(true);
            } else {
                newStopButton.setVisibility(View.VISIBLE);
                newRefreshButton.setVisibility(View.GONE);
                newStopButton.setEnabled(false);
                newRefreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                newBrowserButton.setEnabled(true);
            } else {
                newBrowserButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseShare()) {
                newShareButton.setEnabled(true);
            } else {
                newShareButton.setEnabled(false);
            }
        } else {
            newControllerLayout.setVisibility(View.GONE);
        }

        if (null != controllerLayout) {
            newControllerLayout.setVisibility(controllerLayout.getVisibility());
            newControllerLayout.setEnabled(controllerLayout.isEnabled());
        }
        controllerLayout = newControllerLayout;

        if (null != backButton) {
            newBackPressedButton.setVisibility(backButton.getVisibility());
            newBackPressedButton.setEnabled(backButton.isEnabled());
        }
        backButton = newBackPressedButton;

        if (null != forwardButton) {
            newForwardButton.setVisibility(forwardButton.getVisibility());
            newForwardButton.setEnabled(forwardButton.isEnabled());
        }
        forwardButton = newForwardButton;

        if (null != refreshButton) {
            newRefreshButton.setVisibility(refreshButton.getVisibility());
            newRefreshButton.setEnabled(refreshButton.isEnabled());
        }
        refreshButton = newRefreshButton;

        if (null != stopButton) {
            newStopButton.setVisibility(stopButton.getVisibility());
            newStopButton.setEnabled(stopButton.isEnabled());
        }
        stopButton = newStopButton;

        if (null != browserButton) {
            newBrowserButton.setVisibility(browserButton.getVisibility());
            newBrowserButton.setEnabled(browserButton.isEnabled());
        }
        browserButton = newBrowserButton;

        if (null != shareButton) {
            newShareButton.setVisibility(shareButton.getVisibility());
            newShareButton.setEnabled(shareButton.isEnabled());
        }
        shareButton = newShareButton;
    }

    private void initProgressBar() {
        ProgressBar newProgressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_progressbar"));
        if (null == newProgressBar) {
            Log.w(TAG, "nm_customersupport_progressbar is not found. nm_customersupport_view.xml is modified?");
        } else {
            if (null != configuration && configuration.isUseProgressBar()) {
                newProgressBar.setVisibility(View.VISIBLE);
            } else {
                newProgressBar.setVisibility(View.GONE);
            }

            if (null != configuration && configuration.isUseTitleBar()) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)newProgressBar.getLayoutParams();
                params.topMargin += titleTextView.getLayoutParams().height;
                newProgressBar.setLayoutParams(params);
            }

            if (null != progressBar) {
                newProgressBar.setVisibility(progressBar.getVisibility());
                newProgressBar.setEnabled(progressBar.isEnabled());
            }

            progressBar = newProgressBar;
        }
    }

    private void initNotShowToday() {
        notShowToday = (RelativeLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_not_show_today"));
        if (null == notShowToday) {
            Log.w(TAG, "nm_customersupport_not_show_today is not found. nm_customersupport_view.xml is modified?");
        } else {
            if (null != configuration && configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.VISIBLE);
            } else {
                notShowToday.setVisibility(View.GONE);
            }

            notShowTodayCheckBox = (CheckBox) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_checkbox"));
            if (null == notShowTodayCheckBox) {
                Log.w(TAG, "nm_customersupport_checkbox is not found. nm_customersupport_view.xml is modified?");
            } else {
                notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(url)) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date systemDate = new Date();
                            String systemTime = dateFormat.format(systemDate);

                            JSONObject doNotShowToday = new JSONObject();
                            try {
                                doNotShowToday.put("date", systemTime);
                                doNotShowToday.put("url", url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToday.toString());
                            CustomerSupportDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
                        }
                        close();
                    }
                });

                notShowTodayTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_textview"));
                if (null == notShowTodayTextView) {
                    Log.w(TAG, "nm_customersupport_textview is not found. nm_customersupport_view.xml is modified?");
                } else {
                    if (null != resourceContext) {
                        try {
                            String notShowTodayText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_not_show_today"));
                            if (!TextUtils.isEmpty(notShowTodayText)) {
                                notShowTodayTextView.setText(notShowTodayText);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(url)) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                Date systemDate = new Date();
                                String systemTime = dateFormat.format(systemDate);

                                JSONObject doNotShowToday = new JSONObject();
                                try {
                                    doNotShowToday.put("date", systemTime);
                                    doNotShowToday.put("url", url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToday.toString());
                                CustomerSupportDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
                            }
                            close();
                        }
                    });
                }
            }
        }
    }

    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (null != configuration && configuration.isUseDim()) {
                Log.d(TAG, "checkWindowInsets : useDim true");
            } else {
                boolean fullScreen = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
                if (!fullScreen) {
                    Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                } else if (!savedDisplayCutout) {
                    Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                } else {
                    callJSCutout();
                }
            }
        }
    }

    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setOnApplyWindowInsetsListener");
            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    if (null != configuration && configuration.isUseDim()) {
                        Log.d(TAG, "onApplyWindowInsets : useDim true");
                    } else {
                        boolean fullScreen = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
                        if (!fullScreen) {
                            Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                        } else if (null == windowInsets) {
                            Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                        } else {
                            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                            if (null == displayCutout) {
                                Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                            } else {
                                int safeInsetTop = displayCutout.getSafeInsetTop();
                                int safeInsetBottom = displayCutout.getSafeInsetBottom();
                                int safeInsetLeft = displayCutout.getSafeInsetLeft();
                                int safeInsetRight = displayCutout.getSafeInsetRight();
                                Log.d(TAG, "safeInsets(original): " + safeInsetLeft + ", " + safeInsetTop + ", " + safeInsetRight + ", " + safeInsetBottom);

                                // Margin of the safe area.
                                FrameLayout safeArea = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_safe_area"));
                                if (null != safeArea) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) safeArea.getLayoutParams();
                                    params.topMargin = safeInsetTop;
                                    params.bottomMargin = safeInsetBottom;
                                    safeArea.setLayoutParams(params);
                                }

                                if (null != closeButton) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                                    params.rightMargin = safeInsetRight;
                                    closeButton.setLayoutParams(params);
                                }

                                if (null != configuration && configuration.isUseTitleBar() && null != titleTextView) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
                                    params.leftMargin = Utils.dpToPixel(50, getContext()) + safeInsetLeft;
                                    params.rightMargin = Utils.dpToPixel(50, getContext()) + safeInsetRight;
                                    titleTextView.setLayoutParams(params);
                                }

                                if (null != configuration && configuration.isUseFloatingBackButton() && null != floatingBackButton) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                                    params.leftMargin = Utils.dpToPixel(18, getContext()) + safeInsetLeft;
                                    floatingBackButton.setLayoutParams(params);
                                }

                                if (null != configuration && configuration.isUseNotShowToday() && null != notShowToday) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) notShowToday.getLayoutParams();
                                    params.leftMargin = Utils.dpToPixel(5, getContext()) + safeInsetLeft;
                                    notShowToday.setLayoutParams(params);
                                }

                                if (null != configuration && configuration.isUseControllerBar() && null != controllerLayout) {
                                    controllerLayout.setPadding(safeInsetLeft, 0, safeInsetRight, 0);
                                }

                                savedSafeInsetTop = safeInsetTop;
                                savedSafeInsetBottom = safeInsetBottom;
                                savedSafeInsetLeft = safeInsetLeft;
                                savedSafeInsetRight = safeInsetRight;
                                savedDisplayCutout = true;

                                savedBoundingRect = new ArrayList<Rect>();
                                List<Rect> rects = displayCutout.getBoundingRects();
                                if (null != rects && rects.size() > 0) {
                                    // Real display size, used to skip cutouts that lie inside the top or bottom safe inset.
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                                    for (Rect rect : rects) {
                                        if (safeInsetTop != 0 && safeInsetTop >= rect.bottom) {
                                            Log.d(TAG, "skip top bounding rect");
                                            continue;
                                        }

                                        if (safeInsetBottom != 0 && (metrics.heightPixels - safeInsetBottom) <= rect.top) {
                                            Log.d(TAG, "skip bottom bounding rect");
                                            continue;
                                        }

                                        savedBoundingRect.add(rect);
                                    }
                                }
                                savedOrientation = activity.getResources().getConfiguration().orientation;

                                callJSCutout();
                            }
                        }
                    }

                    return windowInsets;
                }
            });
        }
    }

    @SuppressLint("RequiresFeature")
    private void callJSCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && null != webView) {
            webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (TextUtils.isEmpty(s) || !s.equalsIgnoreCase("\"function\"")) {
                        Log.d(TAG, "not defined Cutout function");
                    } else {
                        if (null != webView) {
                            String url = "setCutout(" + getJsonString() + ")";
                            webView.evaluateJavascript(url, null);
                        }
                    }
                }
            });
        }
    }

    private int pixelToDp(int pixel) {
        return (int) (pixel / Resources.getSystem().getDisplayMetrics().density);
    }

    private String getJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rotation", String.valueOf(savedOrientation));
            jsonObject.put("margin", "0px "
                    + pixelToDp(savedSafeInsetRight) + "px 0px "
                    + pixelToDp(savedSafeInsetLeft) + "px");

            JSONArray jsonArray = new JSONArray();
            if (null != savedBoundingRect && savedBoundingRect.size() > 0) {
                for (Rect rect : savedBoundingRect) {
                    jsonArray.put(pixelToDp(rect.top) + "px "
                            + pixelToDp(rect.right) + "px "
                            + pixelToDp(rect.bottom) + "px "
                            + pixelToDp(rect.left) + "px");
                }
            }
            jsonObject.put("area", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String cutoutString = jsonObject.toString();
        Log.d(TAG, "Cutout JsonString : " + cutoutString);
        return cutoutString;
    }

    public Context getResourceContext() {
        return resourceContext;
    }

    public boolean checkUrlLoading(final WebView view, final String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "url is null or empty");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (null == uri) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if(TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        if (scheme.equalsIgnoreCase(CustomerSupportDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/show": {
                        String loadUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + loadUrl);
                        if (TextUtils.isEmpty(loadUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        } else {
                            CustomerSupportDeepLinkManager.startDeepLink(Uri.parse(loadUrl));
                        }
                    } break;

                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        } else {
                            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        }
                    } break;

                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        } else {
                            Uri purchaseUri = CustomerSupportDeepLinkManager.getPurchaseUri(trackingId, productCode);
                            CustomerSupportDeepLinkManager.startDeepLink(purchaseUri);
                        }
                    } break;

                    case "/reward": {
                        if (null != uiViewListener) {
                            uiViewListener.onRewarded();
                        }

                        String rewardCallback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(rewardCallback)) {
                            view.loadUrl("javascript:" + rewardCallback + "()");
                        }
                    } break;

                    case "/paste": {
                        // The clipboard goes only to pages of the site this dialog opened.
                        if (!Utils.isSameSite(view.getUrl(), this.url)) {
                            Log.w(TAG, "paste from another site: " + view.getUrl());
                            return true;
                        }
                        String pasteCallback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(activity);
                        Log.v("clipData", clipData);

                        if (TextUtils.isEmpty(pasteCallback)) {
                            Log.d(TAG, "callback is null or empty");
                            return true;
                        } else if (!TextUtils.isEmpty(clipData)) {
                            // Clipboard text is passed as a quoted JS string literal.
                            view.loadUrl("javascript:" + pasteCallback + "(" + JSONObject.quote(clipData) + ")");
                        } else {
                            Log.w(TAG, "clipData is null or empty");
                        }
                    } break;

                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                CustomerSupportDeepLinkManager.startDeepLink(uri);
                close();
            } else {
                Uri withCloseUri = CustomerSupportDeepLinkManager.appendClose(url);
                String callback = CustomerSupport.getInstance().getCallback();
                Uri withCallbackUri = CustomerSupportDeepLinkManager.appendCallback(withCloseUri.toString(),
                        TextUtils.isEmpty(callback) ? "customersupport" : callback);
                CustomerSupportDeepLinkManager.startDeepLink(withCallbackUri);
            }
            return true;
        }

        if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                if (null != intent) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK_URL + packageName)));
                            } catch (ActivityNotFoundException marketException) {
                                marketException.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }
            return true;
        }

        if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        if (url.startsWith(CUSTOMER_SUPPORT_SCHEME)) {
            if(host.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
                String deepLinkUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(deepLinkUrl)) {
                    Uri deepLinkUri = Uri.parse(deepLinkUrl);
                    CustomerSupportDeepLinkManager.startDeepLink(deepLinkUri);
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }

            return true;
        }

        if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            if (host.equals(CLICK_HOST)) {
                String productCode = uri.getQueryParameter("productCode");
                Uri purchaseUri = CustomerSupportDeepLinkManager.getPurchaseUri(trackingId, productCode);
                CustomerSupportDeepLinkManager.startDeepLink(purchaseUri);
            }

            return true;
        }

        return false;
    }

    private void setTitleText(String title) {
        if (null == titleTextView) {
            Log.w(TAG, "titleTextView is null");
        } else {
            String titleText = "";
            if (!TextUtils.isEmpty(title) && !title.contains("://")) {
                if (title.length() <= 50) {
                    titleText = title;
                }
            }
            titleTextView.setText(titleText);
        }
    }

    private class CustomerSupportWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            Log.w(TAG, "onJsAlert : " + message);

            if (null == activity) {
                Log.w("webview", "this activity is null");
                result.cancel();
            } else if (activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
            } else {
                String positiveText = activity.getString(android.R.string.ok);
                try {
                    positiveText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_confirm"));
                    if (null != resourceContext) {
                        positiveText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_confirm"));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(positiveText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create().show();
            }

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            Log.w(TAG, "onJsConfirm : " + message);
            if (null == activity) {
                Log.w("webview", "this activity is null");
                result.cancel();
            } else if (activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
            } else {
                String positiveText = activity.getString(android.R.string.ok);
                try {
                    positiveText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_confirm"));
                    if (null != resourceContext) {
                        positiveText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_confirm"));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                String negativeText = activity.getString(android.R.string.cancel);
                try {
                    negativeText = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_cancel"));
                    if (null != resourceContext) {
                        negativeText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_cancel"));
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton( positiveText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton( negativeText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false).create().show();
            }

            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.e("Console Webview", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.v(TAG, "onShowFileChooser");
            valueCallbackForLollipop = filePathCallback;
            if (null != fileUploader) {
                fileUploader.openSelectImage();
            }

            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.v(TAG, "openFileChooser For Android < 3.0");
            valueCallback = uploadMsg;
            if (null != fileUploader) {
                fileUploader.openSelectImage();
            }
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            Log.v(TAG, "openFileChooser For For Android 3.0+");
            valueCallback = uploadMsg;
            if (null != fileUploader) {
                fileUploader.openSelectImage();
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.v(TAG, "openFileChooser For For Android 4.1+");
            valueCallback = uploadMsg;
            if (null != fileUploader) {
                fileUploader.openSelectImage();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null != progressBar && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");

            if (null != customView && null != callback) {
                callback.onCustomViewHidden();
            } else {
                if (null != fullScreenView) {
                    fullScreenView.setVisibility(View.VISIBLE);
                    fullScreenView.addView(view);
                }

                this.customView = view;
                this.customViewCallback = callback;
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            if (null != customView) {
                if (null != fullScreenView) {
                    fullScreenView.setVisibility(View.GONE);
                    fullScreenView.removeView(customView);
                }

                if (null != customViewCallback) {
                    customViewCallback.onCustomViewHidden();
                }

                this.customView = null;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");
            final WebView currentWebView = view;
            WebView webView = new WebView(activity);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (null != currentWebView && !checkUrlLoading(currentWebView, url)) {
                        currentWebView.loadUrl(url);
                    }
                    if (null != view) {
                        view.stopLoading();
                    }
                }
            });

            if (null != resultMsg) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if (null != transport) {
                    transport.setWebView(webView);
                }
                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);
            setTitleText(title);
        }
    }

    private class CustomerSupportWebViewClient extends WebViewClient {
        private boolean isError = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            isError = false;
            setProgressBar(View.VISIBLE);
            setFloatingBack(view);
            setBackForward(view);
            setStop();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            isError = false;
            return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);
            setProgressBar(View.GONE);
            setErrorView(view);
            setFloatingBack(view);
            setBackForward(view);
            setRefresh();
            checkWindowInsets();
            setTitleText(view.getTitle());
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "onReceivedError : " + failingUrl);
            isError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        private void setProgressBar(int visibility) {
            if (null != configuration && configuration.isUseProgressBar()) {
                if (null != progressBar) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(visibility);
                }
            }
        }

        private void setFloatingBack(WebView webView) {
            if (null != configuration && !configuration.isUseControllerBar()) {
                if (configuration.isUseFloatingBackButton() && null != floatingBackButton) {
                    if (null != webView && webView.canGoBack()) {
                        floatingBackButton.setVisibility(View.VISIBLE);
                    } else {
                        floatingBackButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void setBackForward(WebView webView) {
            if (null != configuration && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseBack()) {
                    if (null != backButton) {
                        if (null != webView && webView.canGoBack()) {
                            backButton.setEnabled(true);
                        } else {
                            backButton.setEnabled(false);
                        }
                    }
                }

                if (configuration.getControllerBarConfiguration().isUseForward()) {
                    if (null != forwardButton) {
                        if (null != webView && webView.canGoForward()) {
                            forwardButton.setEnabled(true);
                        } else {
                            forwardButton.setEnabled(false);
                        }
                    }
                }
            }
        }

        private void setRefresh() {
            if (null != configuration && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                    if (null != refreshButton && null != stopButton) {
                        refreshButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void setStop() {
            if (null != configuration && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                    if (null != refreshButton && null != stopButton) {
                        stopButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void setErrorView(WebView webView) {
            if (null == webView) {
                Log.w(TAG, "webView is null");
            } else if (null == errorView) {
                Log.w(TAG, "errorView is null");
            } else if (null == titleTextView) {
                Log.w(TAG, "titleTextView is null");
            } else if (null == webViewFame) {
                Log.w(TAG, "webViewFame is null");
            } else {
                if (isError) {
                    webViewFame.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.INVISIBLE);
                } else {
                    webViewFame.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
