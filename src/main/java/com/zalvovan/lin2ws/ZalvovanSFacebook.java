/*
 * Stores the Activity passed to Initialize so that _RunOnUiThread can post Runnables to its UI
 * thread. It also declares native callbacks that take success flags, string lists and a next-page
 * cursor.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class ZalvovanSFacebook {
	private static String TAG = "NEO-NETMARBLES-FACEBOOK";

    private static Activity ms_context = null;

    public static void Initialize(Context pContext) {
        // Throws ClassCastException when the context is not an Activity; a later call replaces the
        // stored activity.
        ms_context =(Activity) pContext;

    }
    private static void _RunOnUiThread(Runnable runnable) {
        // Before Initialize has run, the Runnable is dropped with no error and no callback.
        if (ms_context == null)
            return;

        ms_context.runOnUiThread(runnable);
    }

    public static void requestPlayerIDStart(final String key)
    {
    }

    public static void _requestPlayerIDContinue(final String key) {
    }

    public static void _setPlayerID(final String playerId, final String playerName) {
    }

    public static native void OnPostFeedSuccess();

    public static void openInviteDialog() {
    }

    public static void inviteFriends(final String title, final String message) {
    }

    public static void postFeed(final String pTitle, final String pMessage) {
    }

	public static void postPhoto() {
    }

    public static void postFeedUUI(final String pMessage) {
    }

	/**
	 * These are implemented in native code and bound through JNI, so their signatures must match
	 * the native side exactly.
	 */
	public static native void OnRequestMyProfile(boolean pIsSuccess, List<String> pInfoList);
	public static native void OnRequestFriendsProfile(boolean pIsSuccess, List<List<String>> pInfoList, String pNxtPageCursor);
	
	private static void requestFriendsForFacebook(int pLimit, String pNext){
	}

	private static void _graphRequestFriends(int pLimit, String pNext){
	}

    public static void requestInviters() {
    }

	public static void deleteInviters() {
	}
	
}
