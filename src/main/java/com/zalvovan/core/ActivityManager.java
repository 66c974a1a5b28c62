package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.lang.ref.WeakReference;

/** Holds the game's Activity (weakly) and the application context, and routes deep links. */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    /**
     * Held weakly, so the SDK does not keep a destroyed Activity alive. getActivity may return
     * null.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Context applicationContext;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity.get();
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
        if (activity != null) setApplicationContext(activity);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        // Only the application context is kept, because it outlives any Activity.
        if (context != null) applicationContext = context.getApplicationContext();
    }

    /**
     * A deep link of the game's scheme (nm + game code) goes to the IDeepLink plug-in of its host;
     * any other link goes to the game's DeepLinkListener. An intent of another action (a
     * notification's click) is broadcast within the app to the kits that listen for it.
     */
    public void onNewIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // VIEW and MAIN intents are not broadcast. Other actions are re-sent with the component
        // cleared and the package set to this app, so only this app's receivers get them.
        if (action != null && applicationContext != null && !Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_MAIN.equals(action)) {
            applicationContext.sendBroadcast(new Intent(intent).setComponent(null).setPackage(applicationContext.getPackageName())
                    .putExtra("broadcastSenderName", "ActivityManager"));
        }
        // The broadcast comes before this check, so an intent with no data is still broadcast.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return;
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        IDeepLink deepLink = ClassLoader.getInstance().getDeepLink(uri.getHost());
        // The scheme match ignores case, so with game code "abc" the scheme "NMABC" matches. A
        // link with no game code, another scheme, or no plug-in for its host goes to the app's
        // listener.
        if (gameCode != null && ("nm" + gameCode).equalsIgnoreCase(uri.getScheme()) && deepLink != null) {
            Log.d("ActivityManager", "deep link: " + uri);
            deepLink.onDeepLink(uri);
        } else {
            AppEvents.onDeepLink(uri);
        }
    }
}
