/*
 * Bridges native code to a dual-screen cover display through the DisplayManagerHelper library.
 * Init checks the device feature flag, stores the Activity and registers cover callbacks. Start
 * then lets connection changes reach the native OnLGDualDisplayConnectionNotify. The Open methods
 * post work to the stored Activity's UI thread, which starts a gamepad service or a video URL on
 * the screen other than the current one. All state is static and shared, so the Open methods and
 * the connection query do nothing useful until Init has run.
 */
package com.zalvovan.lin2ws.lge;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import com.lge.config.Features;
import com.lge.display.DisplayManagerHelper;

public class LGDualDisplayManager {

    //TAG
    private static String TAG = "NEO-LG_DUAL_DISPLAY_MANAGER";

    //LG Dual Display Api Define
    private static DisplayManagerHelper mDisplayManagerHelper                   = null;
    private static LGCoverDisplayCallback mCoverDisplayCallback                 = null;
    private static LGSmartCoverCallback   mSmartCoverCallback                   = null;
    private static Class<?> mLoaadClass                                         = null;

    //Context
    private static Activity mContext                                            =  null;

    //Native
    public static native void OnLGDualDisplayConnectionNotify(boolean vConnection);

    //Value Define
    private static String   GAME_PAD_START          = "com.lge.gamepad.intent.action.START_GAMEPAD";
    private static String   GAME_PAD_END            = "com.lge.gamepad.intent.action.END_GAMEPAD";
    private static String   GAME_PAD_SERVICE        = "com.lge.gamepad.GamePadService";
    private static String   GAME_PAD_PACKAGE        = "com.lge.gamepad";
    private static String   PAKAGE_NAME             = "com.zalvovan.lin2ws";
    private static String   YOUTUBE_URL             = "https://www.youtube.com/channel/UCWU-pwdbw9eUP9VoaHS8D2w";

    /**
     * Gates native notifications: Init sets it to false and only Start sets it to true.
     */
    private static boolean  mStart                  = false;

    //메인스레드
    private static void _RunOnUiThread(Runnable runnable) {
        // Before Init, or on a device without the feature, mContext is null and the runnable is
        // dropped without running.
        if(mContext != null) {
            mContext.runOnUiThread(runnable);
        }
    }

    //함수
    public static void OpenYoutubeWithLGDualDisplay() {
        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                startYoutube();
            }
        });
    }

    public static void OpenJoyStickWithLGDualDisplay() {
            _RunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startJoystick();
                }
            });
    }

    public static boolean IsLGDualDisplayDevice() {
            return isDualDisplayDevice();
    }

    public static boolean IsLGDualDisplayConnection() {

        boolean vReturn = false;

        // Without Init the helper is null and the result is false. Only state 3 yields true;
        // states 1 and 2, and any other value, leave it false.
        if(mDisplayManagerHelper != null) {
            switch (mDisplayManagerHelper.getCoverDisplayState()){
                case 1:
                case 2:
                    vReturn = false;
                    break;
                case 3://커버가 열린 상태
                    vReturn = true;
                    break;
            }

        }
        return vReturn;
    }

    public static void OnLGDualDisplayConnection(boolean vConnection) {

        // Connection changes that arrive between Init and Start are dropped, not queued.
        if(mStart == true) {
            OnLGDualDisplayConnectionNotify(vConnection);
        }
    }


    public static void SetYoutubeUrl(String vUrl) {
        YOUTUBE_URL         = vUrl;
    }

    /**
     * The context must be an Activity because it is cast to one for UI-thread posting and
     * launching. On devices without the feature, nothing is stored or registered.
     */
    public static void Init(Context context) {

        if(isDualDisplayDevice()) {
            Log.e("test","dbg Init\u00a0id :");
            // Resetting mStart means a repeated Init needs a new Start before notifications flow
            // again.
            mStart                   = false;
            mContext                 = (Activity) context;
            mCoverDisplayCallback    = new LGCoverDisplayCallback();
            mSmartCoverCallback      = new LGSmartCoverCallback();
            mDisplayManagerHelper    = new DisplayManagerHelper(mContext.getApplicationContext());
            // Both callbacks are created just above, so each register call receives a fresh
            // instance. The cover display callback is registered under this app's package name.
            mDisplayManagerHelper.registerSmartCoverCallback(mSmartCoverCallback);
            mDisplayManagerHelper.registerCoverDisplayEnabledCallback(PAKAGE_NAME, mCoverDisplayCallback);
        }
    }

    public static void Start() {
        mStart = true;
    }

    public static boolean isDualDisplayDevice() {

        boolean vRet = false;
        try {
            // The feature value is compared as a string, so only the exact text "true" counts. Any
            // exception while reading it yields false.
            vRet = ("true".equals(Features.LGE_FEATURE_MULTI_DISPLAY));
            return vRet;
        }catch (Exception e) {
            return false;
        }
    }


    private static void startJoystick() {
        Context context = mContext.getApplicationContext();

        WindowManager wm       = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int vCurrentDispayId   = wm.getDefaultDisplay().getDisplayId();
        // Targets the other screen. Current display 0 gives 1, and any nonzero id, such as 1 or 2,
        // gives 0.
        int vDisPlayId         = ((vCurrentDispayId == 0) ? 1 : 0 );

        // The explicit component addresses the gamepad service directly and passes the target
        // display in the gamepad.display.id extra.
        Intent intent = new Intent()
                .setAction(GAME_PAD_START)
                .putExtra("gamepad.display.id",  vDisPlayId)
                .setComponent(new ComponentName(GAME_PAD_PACKAGE, GAME_PAD_SERVICE));

        mContext.startService(intent);
    }

    private static  void startInternalJoystick() {

        final int vId             = mDisplayManagerHelper.getCoverDisplayId();
        int vState                = mDisplayManagerHelper.getCoverDisplayState();

        WindowManager wm          = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int vCurrentDispayId      = wm.getDefaultDisplay().getDisplayId();

        // Relaunches this Activity's own class in a new task, using the same display-swap rule as
        // startYoutube.
        Intent vIntent            = new Intent( mContext.getApplicationContext(), mContext.getClass());
        vIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        final ActivityOptions vOptions = ActivityOptions.makeBasic();
        if(vCurrentDispayId == vId) {
            vOptions.setLaunchDisplayId(0).toBundle();
            mContext.startActivity(vIntent, vOptions.toBundle());
        }
        else if((vCurrentDispayId == 0) && (vState == 3)) {
            vOptions.setLaunchDisplayId(vId);
            mContext.startActivity(vIntent, vOptions.toBundle());
        }

    }

    private static  void startYoutube() {

        // An empty URL set through SetYoutubeUrl falls back to the default channel address here,
        // and that address stays stored for later calls.
        if(YOUTUBE_URL.isEmpty()) {
            YOUTUBE_URL =  "https://www.youtube.com/channel/UCWU-pwdbw9eUP9VoaHS8D2w";
        }

        WindowManager wm          = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int vCurrentDispayId      = wm.getDefaultDisplay().getDisplayId();
        int vLGDualId             = mDisplayManagerHelper.getCoverDisplayId();

        Intent vIntent            = new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_URL));
        vIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        final ActivityOptions vOptions = ActivityOptions.makeBasic();
        // If the app is already on the cover display, the video opens on display 0; for example,
        // cover id 1 with current id 1 launches on display 0. From display 0 it moves to the cover
        // only when the state is 3. In every other case no activity is started.
        if(vCurrentDispayId == vLGDualId) {
            vOptions.setLaunchDisplayId(0).toBundle();
            mContext.startActivity(vIntent, vOptions.toBundle());
        }
        else if((vCurrentDispayId == 0) && (mDisplayManagerHelper.getCoverDisplayState() == 3)) {
            vOptions.setLaunchDisplayId(vLGDualId);
            mContext.startActivity(vIntent, vOptions.toBundle());
        }
    }
}
