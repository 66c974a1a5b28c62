/*
 * Opens forum web pages on the UI thread for native code. Init stores the activity, and each Show
 * method posts a Runnable that builds Forum content for WebView and shows it. Native callbacks are
 * declared for web-view events and for lookup results, each carrying a result code or flag.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.contents.Forum;

public class ZalvovanSForum {
	private static String TAG = "NEO-NETMARBLES-FORUM";

    private static Activity ms_context = null;

    /**
     * Plain int labels for the forum types: 0 for the common forum and 1 for the guild forum.
     */
    public static int UI_FORUM_TYPE_COMMON = 0;
    public static int UI_FORUM_TYPE_GUILD  = 1;

    public static void Init(Context context) {
        ms_context =(Activity) context;
    }

    private static void _RunOnUiThread(Runnable runnable) {
        // Calls made before Init are dropped, so no web view appears and no callback runs.
        if (ms_context == null)
            return;

        ms_context.runOnUiThread(runnable);
    }

    public static void ShowForumWebView() {
        Log.e(TAG, "Forum.ShowForumWebView ");
        _RunOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebView.contents(new Forum.Official()).show();
            }
        });
    }

    public static void ShowForumGuildWebView(final String charName) {
        // charName is captured as final so the Runnable can still pass it to the guild content
        // when it runs later on the UI thread.
        Log.e(TAG, "Forum.ShowForumGuildWebView : " + charName);
        _RunOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebView.contents(new Forum.Guild(charName)).show();
            }
        });
    }

	public static void SetForumCharacterID(String pLinkCode) {
    }

    public static void OfficialCafeId() {
    }

    public static void IsNews(final int cafetype, final String cafeid) {
    }

    public static native void OnShowZalvovanSForumWebViewOpened(int pCallbackResult);
	public static native void OnShowZalvovanSForumWebViewClosed(int pCallbackResult);
	public static native void OnShowZalvovanSForumWebViewRewarded(int pCallbackResult);
	public static native void OnShowZalvovanSForumWebViewFailed(int pCallbackResult);

    public static native void OnOfficialCafeId(boolean pResult, String call_result);
    public static native void OnIsNewsReceived(boolean pResult, int call_result);
}
