package com.zalvovan.uiview.gamereview;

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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDialog extends Dialog {
    private static final String TAG = ReviewDialog.class.getName();
    public static final String GAME_REVIEW_SCHEME = "gamereview";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    private Context resourceContext;
    private FrameLayout webViewFame;

    private boolean isSendReview = false;
    private boolean isClickDeepLink = false;
    private LinearLayout titlebarLayout;
    private Button titleBarBackButton;
    private Button closeButton;
    private WebView webView;
    private String url;
    private String resultUrl;
    private GameReviewViewConfiguration configuration;
    private int systemUiVisibility;
    private Activity activity;
    private FrameLayout fullScreenView;

    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;

    private ProgressBar progressBar;
    private TextView titleTextView;
    private View errorView;

    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;
    private UIView.UIViewListener listener;

    // WindowInsets API(P)
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;
    private boolean savedDisplayCutout = false;
    private List<Rect> savedBoundingRect;
    private int savedOrientation;


    public ReviewDialog(Activity activity, int theme, String url, GameReviewViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme);
        Window w = getWindow();
        if (w != null) {
            w.requestFeature(Window.FEATURE_NO_TITLE);
            w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.url = url;
        this.resultUrl = this.url + "/result";
        this.configuration = configuration;
        this.listener = listener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            w.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    public boolean getIsSendReview() {
        return isSendReview;
    }

    public boolean getIsClickDeepLink() {
        return isClickDeepLink;
    }

    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        if (configuration != null && configuration.isUseDim()) {
            Log.d(TAG, "checkWindowInsets : useDim true");
            return;
        }

        boolean isFullScreenMode = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        if (!isFullScreenMode) {
            Log.d(TAG, "checkWindowInsets : not FullScreenMode");
            return;
        }

        if (!savedDisplayCutout) {
            Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
            return;
        }

        callJSCutout();
    }

    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        Log.d(TAG, "setOnApplyWindowInsetsListener");
        webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (configuration != null && configuration.isUseDim()) {
                    Log.d(TAG, "onApplyWindowInsets : useDim true");
                    return insets;
                }

                boolean isFullScreenMode = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
                if (!isFullScreenMode) {
                    Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                    return insets;
                }

                if (insets == null) {
                    Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                    return insets;
                }

                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout == null) {
                    Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                    return insets;
                }

                int top = cutout.getSafeInsetTop();
                int bottom = cutout.getSafeInsetBottom();
                int left = cutout.getSafeInsetLeft();
                int right = cutout.getSafeInsetRight();

                Log.d(TAG, "safeInsets(original): " + left + ", " + top + ", " + right + ", " + bottom);

                int viewId = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_safe_area");
                FrameLayout safeArea = (FrameLayout) ReviewDialog.this.findViewById(viewId);
                if (safeArea != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) safeArea.getLayoutParams();
                    lp.topMargin = top;
                    lp.bottomMargin = bottom;
                    safeArea.setLayoutParams(lp);
                }

                if (closeButton != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                    lp.rightMargin = right;
                    closeButton.setLayoutParams(lp);
                }

                if (configuration.isUseTitleBar() && titleTextView != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
                    lp.leftMargin = Utils.dpToPixel(50, getContext()) + left;
                    lp.rightMargin = Utils.dpToPixel(50, getContext()) + right;
                    titleTextView.setLayoutParams(lp);
                }

                if (configuration.isUseDetailTitleBar() && titleBarBackButton != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleBarBackButton.getLayoutParams();
                    lp.leftMargin = left;
                    titleBarBackButton.setLayoutParams(lp);
                }

                if (configuration.isUseNotShowToday() && notShowToday != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) notShowToday.getLayoutParams();
                    lp.leftMargin = Utils.dpToPixel(5, getContext()) + left;
                    notShowToday.setLayoutParams(lp);
                }

                if (configuration.isUseControllerBar() && controllerLayout != null) {
                    controllerLayout.setPadding(left, 0, right, 0);
                }

                savedSafeInsetTop = top;
                savedSafeInsetBottom = bottom;
                savedSafeInsetLeft = left;
                savedSafeInsetRight = right;
                savedDisplayCutout = true;

                savedBoundingRect = new ArrayList<Rect>();
                List<Rect> rects = cutout.getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);

                    for (Rect cutoutRect : rects) {
                        if (top != 0 && top >= cutoutRect.bottom) {
                            Log.d(TAG, "skip top bounding rect");
                            continue;
                        }

                        if (bottom != 0 && outMetrics.heightPixels - bottom <= cutoutRect.top) {
                            Log.d(TAG, "skip bottom bounding rect");
                            continue;
                        }

                        savedBoundingRect.add(cutoutRect);
                    }
                }

                savedOrientation = activity.getResources().getConfiguration().orientation;

                callJSCutout();

                return insets;
            }

        });
    }

    private void callJSCutout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (webView == null) {
            return;
        }

        webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
            public void onReceiveValue(String value) {
                if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
                    if (webView != null) {
                        webView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
                    }
                } else {
                    Log.d(TAG, "not defined Cutout function");
                }
            }
        });
    }

    private int pixelToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((float) px / density);
    }

    /*
    * {"rotation":"0","margin":"0px 40px 0px 0px","area":["0px 0px 136px 40px"]}
    * */
    private String getJsonString() {
        JSONObject data = new JSONObject();
        try {
            data.put("rotation", String.valueOf(savedOrientation));
            String margin = "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px";
            data.put("margin", margin);

            JSONArray areaJsonArray = new JSONArray();
            if ((savedBoundingRect != null) && (savedBoundingRect.size() > 0)) {
                for (Rect cutoutRect : savedBoundingRect) {
                    String area = pixelToDp(cutoutRect.top) + "px " + pixelToDp(cutoutRect.right) + "px " +
                            pixelToDp(cutoutRect.bottom) + "px " + pixelToDp(cutoutRect.left) + "px";
                    areaJsonArray.put(area);
                }
            }
            data.put("area", areaJsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = data.toString();
        Log.d(TAG, "Cutout JsonString : " + result);
        return result;
    }


    private void createWebView() {
        webView = new WebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.getSettings().setTextZoom(100); // 강제로 100% 지정.
        }

        String cwVersion = GameReviewDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        String cvUserAgent = webView.getSettings().getUserAgentString() + " CommonWebView/" + cwVersion + " Review/1.4.3.4002.1";
        Log.i(TAG, "UserAgent: " + cvUserAgent);
        webView.getSettings().setUserAgentString(cvUserAgent);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        gameReviewWebViewClient = new GameReviewWebViewClient();
        gameReviewWebChromeClient = new GameReviewWebChromeClient();

        webView.setWebViewClient(gameReviewWebViewClient);
        webView.setWebChromeClient(gameReviewWebChromeClient);

        setOnApplyWindowInsetsListener();

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(frameParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);
    }

    private void initViews() {
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_opinion_dimmed_view"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_opinion_view"));
        }

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initController();
        initProgressBar();
    }

    private void initCloseButton() {
        int id = Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_opinion_close");

        closeButton = (Button) findViewById(id);
        if (closeButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_close is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dismiss();
            }
        });
    }

    private void initTitleBar() {
        int id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_titlebar");
        LinearLayout newCreateTitlebarLayout = (LinearLayout) findViewById(id);
        if (newCreateTitlebarLayout == null) {
            Log.w(TAG, "nm_gamereview_opinion_titlebar is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_title");
        TextView newCreateTitleTextView = (TextView) findViewById(id);
        if (newCreateTitleTextView == null) {
            Log.w(TAG, "nm_gamereview_opinion_title is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        // backbutton
        String titleBarResourceName = "nm_gamereview_opinion_titlebar_back";
        if (configuration != null) {
            if (configuration.isUseDim() && !configuration.isUseTitleBar()) {
                titleBarResourceName = "nm_gamereview_opinion_titlebar_back_black";
                int bgColor = Color.parseColor("#e5e5e5");
                newCreateTitlebarLayout.setBackgroundColor(bgColor);
                newCreateTitleTextView.setTextColor(Color.BLACK);
            }
        }

        id = Utils.getViewId(activity.getApplicationContext(), titleBarResourceName);
        Button newCreateTitleBarBackButton = (Button) findViewById(id);
        if (newCreateTitleBarBackButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_titlebar_back is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateTitleBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView == null) {
                    return ;
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // set lasted layout visible
        if (configuration != null && configuration.isUseTitleBar()) {
            newCreateTitlebarLayout.setVisibility(View.VISIBLE);
        } else {
            newCreateTitlebarLayout.setVisibility(View.GONE);
        }

        if (titlebarLayout != null) {
            newCreateTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
        }
        titlebarLayout = newCreateTitlebarLayout;

        if (titleTextView != null) {
            newCreateTitleTextView.setText(titleTextView.getText());
            newCreateTitleTextView.setVisibility(titleTextView.getVisibility());
        }
        titleTextView = newCreateTitleTextView;

        if (titleBarBackButton != null) {
            newCreateTitleBarBackButton.setVisibility(titleBarBackButton.getVisibility());
        }
        titleBarBackButton = newCreateTitleBarBackButton;
    }

    private void initStroke() {
        int id = 0;
        String color = "#FFCC00";

        if (configuration != null) {
            color = configuration.getStrokeColor();
        }

        if (TextUtils.isEmpty(color)) {
            color = "#FFCC00";
        }

        // title
        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_title_stroke_view");
        View strokeView = (View) findViewById(id);
        if (strokeView == null) {
            Log.w(TAG, "nm_gamereview_opinion_stroke_view is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        if (configuration.isUseDim() && !configuration.isUseTitleBar()) {
            try {
                int bgColor = Color.parseColor("#e5e5e5");
                strokeView.setBackgroundColor(bgColor);
            } catch(NumberFormatException nfe) {
                nfe.printStackTrace();

            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        } else {
            try {
                int bgColor = Color.parseColor(color);
                strokeView.setBackgroundColor(bgColor);
            } catch(NumberFormatException nfe) {
                int bgColor = Color.parseColor("#FFCC00");
                strokeView.setBackgroundColor(bgColor);

            } catch (IllegalArgumentException iae) {
                int bgColor = Color.parseColor("#FFCC00");
                strokeView.setBackgroundColor(bgColor);
            }
        }

        // dim
        if (configuration != null && configuration.isUseDim()) {
            id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_dimmed_stroke_view");
            View dimmedStrokeView = (View) findViewById(id);
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_gamereview_opinion_dimmed_stroke_view is not found. nm_gamereview_opinion_view.xml is modified?");
                return ;
            }

            int strokeWidth = Utils.dpToPixel(7, getContext());

            GradientDrawable drawable = (GradientDrawable) dimmedStrokeView.getBackground();
            if (drawable != null) {
                try {
                    int strokeColor = Color.parseColor(color);
                    drawable.setStroke(strokeWidth, strokeColor);
                } catch(NumberFormatException nfe) {
                    int stringColor = Color.parseColor("#FFCC00");
                    drawable.setStroke(strokeWidth, stringColor);
                } catch (IllegalArgumentException iae) {
                    int stringColor = Color.parseColor("#FFCC00");
                    drawable.setStroke(strokeWidth, stringColor);
                }
            }
        }
    }

    private void initErrorView() {
        int id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_error_layout");
        View newCreateErrorView = (View) findViewById(id);
        if (newCreateErrorView == null) {
            Log.w(TAG, "nm_gamereview_opinion_error_layout is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        if (((ViewGroup) newCreateErrorView).getChildCount() >= 2) {
            View errorMessageView = ((ViewGroup) newCreateErrorView).getChildAt(1);
            if ((errorMessageView != null) && (errorMessageView instanceof TextView) && (resourceContext != null)) {
                try {
                    String localizedString = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                    if (!TextUtils.isEmpty(localizedString)) {
                        ((TextView) errorMessageView).setText(localizedString);
                    }
                } catch (Resources.NotFoundException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        newCreateErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        if (errorView != null) {
            newCreateErrorView.setVisibility(errorView.getVisibility());
            newCreateErrorView.setEnabled(errorView.isEnabled());
        }

        errorView = newCreateErrorView;
    }

    private void initWebView() {
        int id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_webview");
        FrameLayout newCreateWebViewFrame = (FrameLayout) findViewById(id);
        if (newCreateWebViewFrame == null) {
            Log.w(TAG, "nm_gamereview_opinion_webview is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        if (webView != null) {
            if (webView.getParent() != null) {
                FrameLayout parent = (FrameLayout) webView.getParent();
                parent.removeView(webView);
            }

            newCreateWebViewFrame.addView(webView, 0);
        }

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_frame");
        FrameLayout rootFrame = (FrameLayout) findViewById(id);
        if (rootFrame == null) {
            Log.w(TAG, "nm_gamereview_opinion_frame is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                FrameLayout parent = (FrameLayout) fullScreenView.getParent();
                parent.removeView(fullScreenView);
            }

            rootFrame.addView(fullScreenView);
        }

        if (webViewFame != null) {
            newCreateWebViewFrame.setVisibility(webViewFame.getVisibility());
            newCreateWebViewFrame.setEnabled(webViewFame.isEnabled());
        }
        webViewFame = newCreateWebViewFrame;
    }

    private void initController() {
        int id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_controller");
        LinearLayout newCreateControllerLayout = (LinearLayout) findViewById(id);
        if (newCreateControllerLayout == null) {
            Log.w(TAG, "nm_gamereview_opinion_controller is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_backpressed");
        ImageButton newCreateBackPressedButton = (ImageButton) findViewById(id);
        if (newCreateBackPressedButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_backpressed is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateBackPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                if (webView == null) {
                    return ;
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_forward");
        ImageButton newCreateForwardButton = (ImageButton) findViewById(id);
        if (newCreateForwardButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_forward is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView == null) {
                    return ;
                }

                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_refresh");
        ImageButton newCreateRefreshButton = (ImageButton) findViewById(id);
        if (newCreateRefreshButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_refresh is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                if (webView == null) {
                    return ;
                }

                webView.reload();
                if (refreshButton != null) {
                    refreshButton.setVisibility(View.GONE);
                }
                if (stopButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_stop");
        ImageButton newCreateStopButton = (ImageButton) findViewById(id);
        if (newCreateStopButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_stop is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if (webView == null) {
                    return ;
                }

                webView.stopLoading();
                if (stopButton != null) {
                    stopButton.setVisibility(View.GONE);
                }
                if (refreshButton != null) {
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        });

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_browser");
        ImageButton newCreateBrowserButton = (ImageButton) findViewById(id);
        if (newCreateBrowserButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_browser is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (webView == null) {
                    return ;
                }

                String currentUrl = webView.getUrl();
                if (TextUtils.isEmpty(currentUrl)) {
                    return ;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    anf.printStackTrace();
                }
            }
        });

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_share");
        ImageButton newCreateShareButton = (ImageButton) findViewById(id);
        if (newCreateShareButton == null) {
            Log.w(TAG, "nm_gamereview_opinion_share is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        newCreateShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (webView == null) {
                    return ;
                }

                String currentUrl = webView.getUrl();
                if (TextUtils.isEmpty(currentUrl)) {
                    return ;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                    intent.setType("text/plain");
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    anf.printStackTrace();
                }
            }
        });

        if (configuration != null && configuration.isUseControllerBar()) {
            newCreateControllerLayout.setVisibility(View.VISIBLE);

            if (configuration.getControllerBarConfiguration().isUseBack()) {
                newCreateBackPressedButton.setEnabled(true);
            } else {
                newCreateBackPressedButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseForward()) {
                newCreateForwardButton.setEnabled(true);
            } else {
                newCreateForwardButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                newCreateStopButton.setVisibility(View.VISIBLE);
                newCreateRefreshButton.setVisibility(View.GONE);

                newCreateStopButton.setEnabled(true);
                newCreateRefreshButton.setEnabled(true);
            } else {
                newCreateStopButton.setVisibility(View.VISIBLE);
                newCreateRefreshButton.setVisibility(View.GONE);

                newCreateStopButton.setEnabled(false);
                newCreateRefreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                newCreateBrowserButton.setEnabled(true);
            } else {
                newCreateBrowserButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseShare()) {
                newCreateShareButton.setEnabled(true);
            } else {
                newCreateShareButton.setEnabled(false);
            }

        } else {
            newCreateControllerLayout.setVisibility(View.GONE);
        }

        if (controllerLayout != null) {
            newCreateControllerLayout.setVisibility(controllerLayout.getVisibility());
            newCreateControllerLayout.setEnabled(controllerLayout.isEnabled());
        }
        controllerLayout = newCreateControllerLayout;

        if (backButton != null) {
            newCreateBackPressedButton.setVisibility(backButton.getVisibility());
            newCreateBackPressedButton.setEnabled(backButton.isEnabled());
        }
        backButton = newCreateBackPressedButton;

        if (forwardButton != null) {
            newCreateForwardButton.setVisibility(forwardButton.getVisibility());
            newCreateForwardButton.setEnabled(forwardButton.isEnabled());
        }
        forwardButton = newCreateForwardButton;

        if (refreshButton != null) {
            newCreateRefreshButton.setVisibility(refreshButton.getVisibility());
            newCreateRefreshButton.setEnabled(refreshButton.isEnabled());
        }
        refreshButton = newCreateRefreshButton;

        if (stopButton != null) {
            newCreateStopButton.setVisibility(stopButton.getVisibility());
            newCreateStopButton.setEnabled(stopButton.isEnabled());
        }
        stopButton = newCreateStopButton;

        if (browserButton != null) {
            newCreateBrowserButton.setVisibility(browserButton.getVisibility());
            newCreateBrowserButton.setEnabled(browserButton.isEnabled());
        }
        browserButton = newCreateBrowserButton;

        if (shareButton != null) {
            newCreateShareButton.setVisibility(shareButton.getVisibility());
            newCreateShareButton.setEnabled(shareButton.isEnabled());
        }
        shareButton = newCreateShareButton;
    }

    private void initProgressBar() {
        int id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_progressbar");
        ProgressBar newCreateProgressBar = (ProgressBar) findViewById(id);
        if (newCreateProgressBar == null) {
            Log.w(TAG, "nm_gamereview_opinion_progressbar is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        if (configuration != null && configuration.isUseProgressBar()) {
            newCreateProgressBar.setVisibility(View.VISIBLE);
        } else {
            newCreateProgressBar.setVisibility(View.GONE);
        }

        if (configuration != null && configuration.isUseTitleBar()) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) newCreateProgressBar.getLayoutParams();
            params.topMargin = params.topMargin + titleTextView.getLayoutParams().height;
            newCreateProgressBar.setLayoutParams(params);
        }

        if (progressBar != null) {
            newCreateProgressBar.setVisibility(progressBar.getVisibility());
            newCreateProgressBar.setEnabled(progressBar.isEnabled());
        }
        progressBar = newCreateProgressBar;
    }

    private void initNotShowToday() {
        int id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_not_show_today");
        notShowToday = (RelativeLayout) findViewById(id);
        if (notShowToday == null) {
            Log.w(TAG, "nm_gamereview_opinion_not_show_today is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        if (configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_checkbox");
        notShowTodayCheckBox = (CheckBox) findViewById(id);
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_gamereview_opinion_checkbox is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }

        id = Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_textview");
        notShowTodayTextView = (TextView) findViewById(id);
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_gamereview_opinion_textview is not found. nm_gamereview_opinion_view.xml is modified?");
            return ;
        }
    }

    private void modifyResourcesLocale() {
        Locale localeDefault = Locale.getDefault();
        if (null == localeDefault) {
            Log.w(TAG, "Locale.getDefault() is null");
            return ;
        }

        Configuration conf = activity.getApplicationContext().getResources().getConfiguration();
        if (null == conf) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return ;
        }

        Locale localeConf = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = conf.getLocales();
            if (localeList.size() > 0) {
                localeConf = localeList.get(0);
            }
        } else {
            localeConf = conf.locale;
        }

        String confLocaleString = (null == localeConf ? "" : localeConf.toString());
        Log.d(TAG, "Locale.getDefault(): " + localeDefault.toString() + ", Configuration.locale: " + confLocaleString);

        if ( !localeDefault.toString().equals(confLocaleString) ) {
            Log.d(TAG, "Set Default Locale.");

            // configuration locale 설정
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocales(new LocaleList(localeDefault));
            } else {
                conf.locale = localeDefault;
            }

            // resources에 해당 configuration 적용.
            activity.getBaseContext().getResources().updateConfiguration(conf, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(conf);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window w = getWindow();
            if (null != w) {
                w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        createWebView();
        modifyResourcesLocale();
        initViews();

        if (webView != null) {
            if (!configuration.isUseLocalData()) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (hasFocus) {
                GameReviewViewConfiguration.ImmersiveMode mode = GameReviewViewConfiguration.ImmersiveMode.NONE;
                if (configuration != null) {
                    mode = configuration.getUseImmersiveSticky();
                }

                if (mode == GameReviewViewConfiguration.ImmersiveMode.NONE) {
                    Window w = getWindow();
                    if (w != null) {
                        View view = w.getDecorView();
                        if (view != null) {
                            view.setSystemUiVisibility(systemUiVisibility);
                        }
                    }
                } else if (mode == GameReviewViewConfiguration.ImmersiveMode.USE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Window w = getWindow();
                    if (w != null) {
                        View v = w.getDecorView();
                        if (v != null) {
                            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                }
            }
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    @Override
    public void dismiss() {
        if (this.webView != null) {
            this.webView.loadUrl("about:blank");
        }

        this.activity = null;
        this.url = null;
        this.webView = null;
        this.fullScreenView = null;

        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            gameReviewWebChromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    public void onConfigurationChanged() {
        initViews();
    }

    GameReviewWebChromeClient gameReviewWebChromeClient;
    GameReviewWebViewClient gameReviewWebViewClient;

    private class GameReviewWebChromeClient extends WebChromeClient {
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsAlert : " + message);

            if (activity == null) {
                Log.w("webview", "this activity is null");
                result.cancel();
            } else if (activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false);
                alertDialog.create().show();
            }

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsConfirm : " + message);

            if (activity == null) {
                Log.w("webview", "this activity is null");
                result.cancel();
            } else if (activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).setCancelable(false);
                alertDialog.create().show();
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            if (this.customView != null && callback != null) { // 이미 Custom View가 표시 중이면 새 View를 숨김 처리.
                callback.onCustomViewHidden();
                return ;
            }

            if (fullScreenView != null) {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
            }
            this.customView = view;
            this.customViewCallback = callback;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            if (customView != null) {
                if (fullScreenView != null) {
                    fullScreenView.setVisibility(View.GONE);
                    fullScreenView.removeView(customView);
                }
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                customView = null;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            final WebView currentWebView = view;

            WebView newWebView = new WebView(activity);

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (currentWebView != null) {
                        if (checkUrlLoading(currentWebView, url) == false) {
                            currentWebView.loadUrl(url);
                        }
                    }

                    if (view != null) {
                        view.stopLoading();
                    }
                }
            });

            if (resultMsg != null) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if (transport != null) {
                    transport.setWebView(newWebView);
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

    private class GameReviewWebViewClient extends WebViewClient {
        private boolean isError = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            isError = false;

            setProgressBar(View.VISIBLE);
            setTitleBack(view);
            setBackForward(view);
            setStop();

            super.onPageStarted(view, url, favicon);
        }

        /*
        * view : 현재 페이지를 받은 웹뷰
        * url : 로딩 시작된 URL
        * */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            isError = false;

            return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            setProgressBar(View.GONE);
            setTitleBack(view);
            setBackForward(view);
            setRefresh();
            setErrorView(view);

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
            if (configuration != null && configuration.isUseProgressBar() && progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(visibility);
            }
        }

        private void setTitleBack(WebView webView) {
            if (webView == null) {
                Log.w(TAG, "webView is null");
                return ;
            }

            if (titlebarLayout == null) {
                Log.w(TAG, "titlebarLayout is null");
                return ;
            }

            if (titleBarBackButton == null) {
                Log.w(TAG, "titleBarBackButton is null");
                return ;
            }

            if (configuration != null) {
                if (configuration.isUseTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    if (webView.canGoBack()) {
                        titleBarBackButton.setVisibility(View.VISIBLE);
                    } else {
                        titleBarBackButton.setVisibility(View.GONE);
                    }
                } else if (webView.canGoBack() && configuration.isUseDetailTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleBarBackButton.setVisibility(View.VISIBLE);
                } else {
                    titlebarLayout.setVisibility(View.GONE);
                    titleBarBackButton.setVisibility(View.GONE);
                }
            }
        }

        private void setBackForward(WebView webView) {
            if (configuration != null && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
                    if (webView != null && webView.canGoBack()) {
                        backButton.setEnabled(true);
                    } else {
                        backButton.setEnabled(false);
                    }
                }

                if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                    if (webView != null && webView.canGoForward()) {
                        forwardButton.setEnabled(true);
                    } else {
                        forwardButton.setEnabled(false);
                    }
                }
            }
        }

        private void setRefresh() {
            if (configuration != null && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                    refreshButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                }
            }
        }

        private void setStop() {
            if (configuration != null && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
            }
        }

        private void setErrorView(WebView webView) {
            if (webView == null) {
                Log.w(TAG, "webView is null");
                return ;
            }

            if (errorView == null) {
                Log.w(TAG, "errorView is null");
                return ;
            }

            if(titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return ;
            }

            if(webViewFame == null) {
                Log.w(TAG, "webViewFame is null");
                return ;
            }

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

    public boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        // ex) gamereview://nmwebview/reward?callback=스크립트
        // ex) gamereview://nmwebview/closereview
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "url is null or empty");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String callback;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        String customScheme = GameReviewDeepLinkManager.getScheme();
        if (scheme.equalsIgnoreCase(customScheme)) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview") == false) {
                if (host.equalsIgnoreCase("app.event.manager")) {
                    GameReviewDeepLinkManager.startDeepLink(uri);
                    dismiss();
                } else {
                    isClickDeepLink = true;
                    Uri closeUri = GameReviewDeepLinkManager.appendClose(url);

                    String callback2 = GameReview.getInstance().getCallback();
                    closeUri = GameReviewDeepLinkManager.appendCallback(closeUri.toString(), (!TextUtils.isEmpty(callback2) ? callback2 : "review"));
                    GameReviewDeepLinkManager.startDeepLink(closeUri);
                }
                return true;
            }

            if (TextUtils.isEmpty(path)) {
                Log.w(TAG, "path is null or empty");
                return true;
            }

            switch (path) {
                case "/reward":
                    if (listener != null) {
                        listener.onRewarded();
                    }

                    callback = uri.getQueryParameter("callback");
                    if (!TextUtils.isEmpty(callback)) {
                        view.loadUrl("javascript:" + callback + "()");
                    }
                    break;
                case "/purchase":
                    break;
                case "/paste":
                    // 클립보드는 이 대화상자가 연 사이트의 페이지에만 전달.
                    if (!Utils.isSameSite(view.getUrl(), this.url)) {
                        Log.w(TAG, "paste from another site: " + view.getUrl());
                        return true;
                    }
                    callback = uri.getQueryParameter("callback");

                    String clipData = Utils.getClipData(activity);
                    Log.v("clipData", clipData);

                    if (TextUtils.isEmpty(callback)) {
                        Log.d(TAG, "callback is null or empty");
                        return true;
                    }

                    if (TextUtils.isEmpty(clipData)) {
                        Log.w(TAG, "clipData is null or empty");
                        break;
                    }

                    // 클립보드 내용은 JS 문자열 리터럴로 이스케이프하여 전달.
                    view.loadUrl("javascript:" + callback + "(" + JSONObject.quote(clipData) + ")");
                    break;
                case "/show":
                    String showUrl = uri.getQueryParameter("url");

                    Log.d(TAG, "/show url:" + showUrl);
                    if (TextUtils.isEmpty(showUrl)) {
                        Log.d(TAG, "/show url is null or empty");
                        return true;
                    }

                    Uri show = Uri.parse(showUrl);
                    GameReviewDeepLinkManager.startDeepLink(show);
                    break;
                case "/run":
                    String gameCode = uri.getQueryParameter("gamecode");

                    Log.d(TAG, "/run gameCode:" + gameCode);
                    if (TextUtils.isEmpty(gameCode)) {
                        Log.d(TAG, "/run gameCode is null or empty");
                        return true;
                    }

                    String host2 = SessionImpl.getInstance().getUrl("gameInfoUrl");
                    DialogUtility.showRunorInstallGame(activity, host2, gameCode, 0, null);
                    break;
                case "/closereview":
                    isSendReview = true;
                    GameReviewLog.showGoodReviewViewSuccess();
                    dismiss();
                    break;
                default:
                    Log.w(TAG, "undefined path.");
                    break;
            }

            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;

            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                activity.startActivity(intent);
            } catch (URISyntaxException use) {
                use.printStackTrace();
            } catch (ActivityNotFoundException anf) {
                anf.printStackTrace();

                if (intent != null) {
                    String fallbackString = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackString)) {
                        view.loadUrl(fallbackString);
                        return true;
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ packageName)));
                            } catch (ActivityNotFoundException marketAnf) {
                                marketAnf.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }

            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                anf.printStackTrace();
            }

            return true;
        } else if (url.contains(resultUrl)) {
            isSendReview = true;
            GameReviewLog.showGoodReviewViewSuccess();
            dismiss();
            return true;
        } else if (url.startsWith(GAME_REVIEW_SCHEME)) {
            if (host.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
                String linkUrl = uri.getQueryParameter("url");

                if (!TextUtils.isEmpty(linkUrl)) {
                    Uri linkUri = Uri.parse(linkUrl);
                    GameReviewDeepLinkManager.startDeepLink(linkUri);
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }

            return true;
        }

        // uri, intent, market 아닐 경우 다른 처리가 수행되도록 false 반환.
        return false;

    }

    private void setTitleText(String text) {
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return ;
        }

        if (!TextUtils.isEmpty(text) && !text.contains("://") && text.length() <= 50) {
            titleTextView.setText(text);
        } else {
            titleTextView.setText("");
        }
    }

}
