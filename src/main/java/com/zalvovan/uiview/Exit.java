/*
 * Shows an exit popup whose content comes from server JSON, opens it from a host call or from a
 * deep link, and on confirm either finishes the current activity or sends the user home and kills
 * the process. After a session is signed or updated, requestExitViewInfo fetches the view data,
 * keeps it in exitView and caches its game image in the app's files directory on a background
 * thread. showExit then builds an ExitDialog on the main thread from exitView and the game info
 * URL. Its dismiss listener fires any pending callback deep link and clears callbackKit and
 * exitDialog. setLocation must run first, because the deep link's location is compared with EXIT.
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
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.exit.ExitDataManager;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitLog;
import com.zalvovan.uiview.exit.ExitNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single plugin object reached through getInstance; both the UI view and the deep link entry
 * points share its dialog, view data and callback state.
 */
public class Exit implements IUIView, IDeepLink {
    private static final String TAG = Exit.class.getName();
    /**
     * Location id given at init and matched against the deep link's location parameter; as a
     * static int it stays 0 until setLocation runs.
     */
    public static int EXIT;
    /**
     * Compared with the stored version in isNewVersion to decide whether a new-version log is
     * sent.
     */
    private static final String VERSION = "1.4.3.4000.1";
    private ExitDialog exitDialog;
    /**
     * Starts empty, is reset on session init and is replaced on a worker thread when the server
     * answers; showExit passes its string form to the dialog, so a popup opened before any
     * response gets "{}".
     */
    private JSONObject exitView = new JSONObject();
    /**
     * Set only by the /show deep link and read and cleared by the dismiss listener, so each
     * callback deep link fires at most once.
     */
    private String callbackKit;
    /**
     * Chooses what confirming does when no listener is supplied: true sends the user home and
     * kills the process, false only finishes the current activity.
     */
    public static boolean isExitViewProcessKill = true; // default는 App Process 종료

    /**
     * JVM class initialization creates the single instance on the first getInstance call, even
     * when first calls are concurrent.
     */
    private static class ExitHolder {
        static final Exit instance = new Exit();
    }

    public static Exit getInstance() {
        return ExitHolder.instance;
    }

    private Exit() {
        android.util.Log.i(TAG, "[Plug-in Version] Exit : " + VERSION);
    }

    @Override
    public void setLocation(int initLoc, int runtimeLoc) {
        // Only the init location is kept; runtimeLoc is not stored.
        EXIT = initLoc;
    }

    @Override
    public void show(int location, final UIView.UIViewListener listener) {

        View.OnClickListener listeners = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null){
                    Activity activity =  ActivityManager.getInstance().getActivity();
                    Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
                    // App Process 종료 또는 Activity 종료
                    if (!isExitViewProcessKill) {
                        activity.finish();
                    } else {
                        // The home screen is started first, and the 300 ms pause on a separate
                        // thread lets that start be handed off before killProcess ends this
                        // process.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        th.start();
                    }

                } else {
                    // The dialog is dismissed before onClosed, so the dismiss listener's callback
                    // deep link is sent before the host hears of the close.
                    close();
                    listener.onClosed();
                }
            }
        };

        showExit(listeners);

    }

    @Override
    public void close() {


        // Reached when the popup was never shown or has already been dismissed, since the dismiss
        // listener nulls the field.
        if (exitDialog == null) {
            Log.e(TAG, "exitDialog is null");

        } else if (exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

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
    public void onDestroy() {

        // Unlike close, this dismisses without checking isShowing.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                // Only a dialog that is on screen is told to re-layout.
                exitDialog.onConfigurationChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreatedSession() {
        // 신규 버전이면 버전 정보를 전송한다.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            String moduleName = "Exit";
            String kitVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            ExitLog.sendNewVersion(moduleName, kitVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
        // Clearing here means a popup opened before the next server response shows empty data, not
        // a previous session's.
        exitView = new JSONObject();
    }

    @Override
    public void onSignedSession() {
        // Both signing in and a session update refetch the popup data and replace exitView on
        // success.
        requestExitViewInfo();
    }

    @Override
    public void onUpdatedSession(int updatingKey) {
        requestExitViewInfo();
    }

    /**
     * Builds a one-button alert from the string resources named here, appending the code in
     * brackets, for example "<unexpected error text> [-5910101]"; nothing shows while the activity
     * is finishing, and a missing resource is only printed.
     */
    private void showAlertDialog(Activity activity, String errorDetail) {
        try {
            AlertDialog.Builder alertDialogBuilder
                    = new AlertDialog.Builder(activity);

            String unexpectedErrorText = activity.getString(
                    Utils.getStringId(activity.getApplicationContext(),
                            "nm_exit_unexpected_error"));

            String confirmText = activity.getString(
                    Utils.getStringId(activity.getApplicationContext(),
                            "nm_exit_confirm"));

            alertDialogBuilder.setMessage(unexpectedErrorText + " [" + errorDetail + "]");
            alertDialogBuilder.setPositiveButton(confirmText, null);

            if (!activity.isFinishing()) {
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }


        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDeepLink(Uri deepLink) {
        Log.d(TAG, "onDeepLink: " + deepLink);

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.w(TAG, "activity is null");


        } else if (deepLink == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5910100");

        } else {
            String path = deepLink.getPath();

            if (TextUtils.isEmpty(path)) {
                Log.w(TAG, "path is null or empty.");
                showAlertDialog(activity, "-5910101");

            } else {
                switch (path) {
                    case "/show": {
                        String locationStr = deepLink.getQueryParameter("location");
                        String callback = deepLink.getQueryParameter("callback");
                        String close = deepLink.getQueryParameter("close");
                        Log.d(TAG, "/show location: " + locationStr + ", callback: " + callback + ", close: " + close);

                        try {
                            // A missing or non-numeric location makes parseInt throw, which is
                            // handled below with the same code as a location that does not match
                            // EXIT.
                            int location = Integer.parseInt(locationStr);

                            if (location != EXIT) {
                                Log.w(TAG, "not defined location.");
                                showAlertDialog(activity, "-5911101");

                            } else {
                                // With EXIT 3, a link with location=3, close=abc and callback=xyz
                                // first sends a close link built from scheme "nm" plus the game
                                // code, authority abc and path close, then stores xyz and opens
                                // the popup.
                                if (!TextUtils.isEmpty(close)) {
                                    Log.d(TAG, "start close deeplink.");

                                    Uri closeUri = new Uri.Builder()
                                            .scheme("nm" + ConfigurationImpl.getInstance().getGameCode())
                                            .authority(close)
                                            .path("close")
                                            .build();

                                    Log.i(TAG, closeUri.toString());
                                    
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(closeUri);
                                    // Dispatched through ActivityManager as a new intent instead
                                    // of starting an activity, before the popup is shown.
                                    ActivityManager.getInstance().onNewIntent(intent);

                                }

                                // An absent callback parameter stores null, which clears any
                                // earlier callback and leaves the dismiss listener with nothing to
                                // fire.
                                callbackKit = callback;

                                // Confirming here always ends the app the way show does without a
                                // listener; there is no close-then-notify path for deep link
                                // opens.
                                View.OnClickListener listeners = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                            Activity activity =  ActivityManager.getInstance().getActivity();
                                            Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
                                            // App Process 종료 또는 Activity 종료
                                            if (!isExitViewProcessKill) {
                                                activity.finish();
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                                intent.addCategory(Intent.CATEGORY_HOME);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                activity.startActivity(intent);
                                                Thread th = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(300);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                        android.os.Process.killProcess(android.os.Process.myPid());
                                                    }
                                                });
                                                th.start();
                                            }

                                    }
                                };
                                showExit(listeners);
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Log.w(TAG, "wrong location.");
                            showAlertDialog(activity, "-5911101");
                        }

                        break;
                    }

                    default:
                        Log.w(TAG, "undefined path.");
                        showAlertDialog(activity, "-5910102");
                        break;
                }
            }
        }

    }

    /**
     * Returns true when the stored version differs from VERSION and saves VERSION at once, so a
     * second call in the same install returns false.
     */
    boolean isNewVersion(Context context) {
        String sharedVersion = ExitDataManager.getVersion(context);
        String currentVersion = VERSION;

        boolean isNew;

        if (!sharedVersion.equals(currentVersion)) {
            ExitDataManager.setVersion(context, currentVersion);
            isNew = true;

        } else {
            isNew = false;
        }

        return isNew;
    }

    private void showExit(View.OnClickListener listener) {
        // The activity and game info URL are read on the calling thread, while the dialog itself
        // is built and shown in the posted runnable on the main looper.
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();

        final String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");
        final View.OnClickListener onClickListener = listener;

        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Platform Cookies
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                // Common session cookies are set before the dialog is created.
                CookieHelper.setZalvovanCookies(activity, cookies);

                // 버전에 따른 theme 추가
                int theme = android.R.style.Theme_Translucent_NoTitleBar;
                // API 21 and later use the Material no-action-bar theme; older devices keep the
                // translucent no-title theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                }

                // Each call builds a new dialog and replaces the field, taking exitView as it
                // stands when the runnable runs.
                exitDialog = new ExitDialog(activity, onClickListener, theme, exitView.toString(), gameInfoUrl);
                exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // callback deeplink 처리
                        if (!TextUtils.isEmpty(callbackKit)) {
                            Log.d(TAG, "start callback deeplink.");

                            Uri calbackUri = new Uri.Builder()
                                    .scheme("nm" + ConfigurationImpl.getInstance().getGameCode())
                                    .authority(callbackKit)
                                    .path("callback")
                                    .build();

                            Log.i(TAG, calbackUri.toString());

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(calbackUri);
                            ActivityManager.getInstance().onNewIntent(intent);
                        }

                        // Clearing both here means later close calls log a null dialog, and the
                        // next deep link starts with no callback.
                        callbackKit = null;
                        exitDialog = null;
                    }
                });
                if (!activity.isFinishing()) {
                    // The window is shown while not focusable and made focusable again right after
                    // show returns.
                    exitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    exitDialog.show();
                    exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
    }

    /**
     * Posts the player id to the session's marblePopUrl; only a successful result changes
     * exitView, so a failure keeps the earlier data.
     */
    private void requestExitViewInfo() {
        HttpAsyncTask.HttpAsyncTaskListener httpCallback = new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(final Result result, final String response) {

                Log.d(TAG, "requestExitViewInfo response : " + response);

                if (result.isSuccess()) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Parsing runs off the network callback thread because it goes on to a
                            // blocking image download.
                            try {
                                JSONObject responseDataJSONObject = new JSONObject(response);
                                // exitView is replaced before the game object is read, so a
                                // response missing "game" still updates the popup data but caches
                                // no image.
                                exitView = responseDataJSONObject.getJSONObject("exitView");
                                JSONObject game = exitView.getJSONObject("game");
                                String imgUrl = game.optString("imgUrl");

                                saveBitmapFromUrl(imgUrl);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    ThreadPoolExecutor threadPoolManager = ThreadPoolManager.getInstance().getThreadPool();
                    // Without a shared pool, a plain thread runs the same work.
                    if (threadPoolManager == null) {
                        Thread thread = new Thread(runnable);
                        thread.start();
                    } else {
                        threadPoolManager.execute(runnable);
                    }


                }
            }
        };

        SessionImpl sessionImpl = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String url = sessionImpl.getUrl("marblePopUrl");
        String playerId = sessionImpl.getPlayerID();
        ExitNetwork.requestExitViewInfo(context, url, playerId, httpCallback);
    }

    /**
     * The file name is the last URL segment, so an imageUrl ending in /img/pic.png is cached as
     * pic.png in the files directory, downloaded via pic.pngtemp; an existing pic.png is reused
     * and never downloaded again, even if the server image changes.
     */
    private boolean saveBitmapFromUrl(String imageUrl) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        boolean bSuccess = true;

        StringBuffer logBuffer = new StringBuffer();

        logBuffer.append("preLoading UiView imageUrl\n");
        logBuffer.append(imageUrl);
        logBuffer.append("\n");

        // get filename from Url
        String[] imageUrlItem = imageUrl.split("/");
        String filename = imageUrlItem[imageUrlItem.length - 1];
        String filename_temp = filename + "temp";
        File file = new File(context.getFilesDir(), filename);
        File file_temp = new File(context.getFilesDir(), filename_temp);

        // 기존 파일이 있으면 재다운로드 하지 않음
        if (file == null || !file.exists()) {
            boolean result = saveBitmapToFile(imageUrl, file, file_temp);
            if (result == true) {
                logBuffer.append("preLoading webViewPopUp image cache completed\n");
                Log.v(TAG, logBuffer.toString());
            } else {
                // After a failed download any final file is removed, so the next fetch tries
                // again.
                if (file != null && file.exists()) {
                    file.delete();
                }
                Log.v(TAG, logBuffer.toString());
                bSuccess =  false;
            }
        } else {
            logBuffer.append("preLoading UiView image is already cached\n");
            logBuffer.append("preLoading UiView End");
            Log.v(TAG, logBuffer.toString());
        }
        return bSuccess;
    }

    /**
     * Bytes go to the temp file first and are renamed to the final name only after the whole
     * stream is written, so the exists check in saveBitmapFromUrl does not see a half-written
     * image from this method; any IOException from opening, reading or writing returns false.
     */
    private boolean saveBitmapToFile(String imageUrl, File file, File file_temp) {
        try {
            URL url = new URL(imageUrl);
            InputStream inputstream = url.openStream();
            OutputStream outputstream = new FileOutputStream(file_temp);

            int byteRead;
            // Reads up to 2048 bytes at a time and writes only the count actually read, until read
            // returns -1 at end of stream.
            byte data[] = new byte[2048];
            while( (byteRead = inputstream.read(data)) != -1 ){
                outputstream.write(data, 0, byteRead);
            }
            inputstream.close();
            outputstream.close();

            if (file_temp != null) {
                if (file_temp.canRead()) {
                    if (file_temp.renameTo(file)) {
                        file_temp.delete();
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
