/*
 * Shows a recovery email address in a dialog and reports the user's choice to an
 * Executor.EmailAuthViewListener. The confirm button sends resultCode 0 with "show", while the
 * close button and back navigation send -1 with "user cancel". The constructor copies the host
 * activity's system bar visibility and display cutout mode onto the dialog window so the dialog
 * matches the activity. onWindowFocusChanged reapplies the saved bar state whenever focus returns.
 * Layout and view ids are looked up by name at runtime, so a missing view is only logged and its
 * control stays inert.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthUtil;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import kotlin.Pair;

public class RecoveryEmailDialog extends Dialog {

    private static final String TAG = RecoveryEmailDialog.class.getName();

    private Activity activity = null;
    private Executor.EmailAuthViewListener listener = null;
    private String emailAddress = null;

    /**
     * Captured once from the activity window in the constructor and reused on every focus gain, so
     * later changes to the activity's bars are not picked up.
     */
    private final Pair<Boolean, Boolean> activitySystemBarsVisibility;

    public RecoveryEmailDialog(Activity activity, int themeResId, String emailAddress, Executor.EmailAuthViewListener listener) {
        super(activity, themeResId);

        // On API 33 and later the back callback is registered before the fields are assigned; it
        // reads listener only when invoked.
        initBackPressed();

        this.activity = activity;
        this.emailAddress = emailAddress;
        this.listener = listener;

        Window window = this.getWindow();
        if (window != null) {
            // requestFeature must run before any content is set, which is why it happens here
            // rather than in onCreate after setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color"));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        EmailAuthUtil emailAuthUtil = EmailAuthUtil.INSTANCE;
        activitySystemBarsVisibility = emailAuthUtil.getSystemBarsVisibility(activity.getWindow());
        emailAuthUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility);

        // layoutInDisplayCutoutMode exists only from API 28, so older devices keep the dialog's
        // default cutout handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (layoutParams != null) {
                Window activityWindow = activity.getWindow();
                if (activityWindow != null) {
                    layoutParams.layoutInDisplayCutoutMode = activityWindow.getAttributes().layoutInDisplayCutoutMode;
                }
            }
            window.setAttributes(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view"));

        Button button = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    // Uses the same code and message as the back path, so the listener cannot tell
                    // the close button from back navigation.
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    if (listener != null) {
                        listener.onResult(response);
                    }
                    // Buttons use dismiss(), while back uses cancel(), which also notifies any
                    // cancel listener before dismissing.
                    dismiss();
                }
            });
        } else {
            Log.w(TAG,"nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        }

        button = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    response.resultCode = 0;
                    response.resultMessage = "show";
                    if (listener != null) {
                        listener.onResult(response);
                    }
                    dismiss();
                }
            });
        } else {
            Log.w(TAG,"nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        }

        TextView textView = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if (textView != null) {
            // A null or empty address leaves whatever text the layout defines.
            if (!TextUtils.isEmpty(emailAddress))
                textView.setText(emailAddress);
        } else {
            Log.w(TAG,"nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Showing the dialog or returning from another window can reset the bars, so the
        // activity's state is restored each time focus is gained.
        if (hasFocus) {
            EmailAuthUtil.INSTANCE.setSystemBarsVisibility(getWindow(), activitySystemBarsVisibility);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // On older APIs the back key arrives here. Both back paths funnel into onBackInvoked, so
        // the listener gets the same result either way.
        onBackInvoked();
    }

    private void onBackInvoked() {
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";
        if (listener != null)
            listener.onResult(response);
        // The listener is notified before cancel(), so it runs while the dialog is still showing.
        cancel();
    }

    private void initBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            // PRIORITY_OVERLAY places this callback ahead of default-priority back callbacks while
            // the dialog is attached.
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            Log.d(TAG, "onBackInvoked");

                            RecoveryEmailDialog.this.onBackInvoked();
                        }
                    }
            );
        }
    }
}
