/*
 * Bridges a native game engine to a mobile platform SDK. Static entry points called from native
 * code post work to the Activity's UI thread, call the SDK's session, channel, web view, push,
 * code-registration and analytics APIs, and report results back through the native On* callbacks.
 * Shared static state holds the Activity, the session, the last channel connect options, the
 * advertising ID, a tracking ID and an update-notify bit mask. CreateSession must run first: it
 * stores the Activity that every UI-thread hop needs and, once the session exists, installs the
 * listeners before sending OnSessionCreated. Integer codes from the game are translated into SDK
 * channel names and view locations, and SDK result codes into the game's small result constants.
 */
package com.zalvovan.lin2ws;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.AppEvents;
import com.zalvovan.AppEvents.RewardListener;
import com.zalvovan.Configuration.Language;
import com.zalvovan.JA1;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.Session.ChannelSignInListener;
import com.zalvovan.Session.ConnectToChannelListener;
import com.zalvovan.Session.DisconnectFromChannelListener;
import com.zalvovan.Session.SelectChannelConnectOptionListener;
import com.zalvovan.Session.SignInListener;
import com.zalvovan.UIView;
import com.zalvovan.Util;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotification.AllowTypes;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Notice;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanS 
{	
	@SuppressWarnings("unused")
	private static String TAG = "NEO-ZALVOVAN-S";
	// Activity의 Context 
	private static Activity ms_context;
	// Session 
	private static Session ms_session;
	
	// 결과
	public static int CHANNEL_CONNECT_RESULT_SUCCESS = 0;
	/**
	 * Result codes sent to OnConnectToChannel, counted from SUCCESS: FAILURE 1, USED_CHANNEL_ID 2,
	 * NEW_CHANNEL_ID 3, USER_CANCELED 4. They are plain non-final ints, so the native side must
	 * use these same numbers.
	 */
	public static int CHANNEL_CONNECT_RESULT_FAILURE = CHANNEL_CONNECT_RESULT_SUCCESS + 1;
	public static int CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID = CHANNEL_CONNECT_RESULT_SUCCESS + 2;
	public static int CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID = CHANNEL_CONNECT_RESULT_SUCCESS + 3;
	public static int CHANNEL_CONNECT_RESULT_USER_CANCELED = CHANNEL_CONNECT_RESULT_SUCCESS + 4;
	
	/**
	 * View type ids passed to the OnShowView* callbacks, so the game can tell which view opened,
	 * closed, failed or rewarded. Terms of service uses 0 and the other views use 1 to 9.
	 */
	public static int UI_VIEW_TYPE_PROMOTION = 1;
	public static int UI_VIEW_TYPE_NOTICE = 2;
	public static int UI_VIEW_TYPE_GAME_REVIEW = 3;
	public static int UI_VIEW_TYPE_CAFE = 4;
	public static int UI_VIEW_TYPE_COUPON = 5;
	public static int UI_VIEW_TYPE_FREE_CHARGE = 6;
	public static int UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE = 7;
	public static int UI_VIEW_TYPE_WEB_VIEW = 8;
	public static int UI_VIEW_TYPE_GAME_GUIDE = 9;
	public static int UI_VIEW_TYPE_TERMS_OF_SERVICE = 0;
	
	/**
	 * Notice locations. _GetNativeLocation returns them for game codes 301 and 302, and
	 * ShowNoticeView compares against NOTICE_INTRO to pick the intro notice.
	 */
	public static int NOTICE_INTRO = 301;
	public static int NOTICE_INGAME = NOTICE_INTRO + 1;
	
	// 업데이트 레벨	
	public static int ms_detectNotifyCode = 0;
	/**
	 * Advertising ID filled in the background by getADID. It is null until that task finishes, and
	 * afterwards holds either the ID or an empty string.
	 */
	private static String ms_platformADID;
	/**
	 * Tracking ID cached by getTrackingID after its first read or creation.
	 */
	private static String ms_trackingID;

	/**
	 * Names looked up by reflection in IsEnablePushNotification: the AppOpsManager field holding
	 * the post-notification op, and the method that checks it without throwing.
	 */
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";


	/**
	 * Request codes for the Play Games leaderboard and achievement screens. OnActivityResult
	 * matches them to decide whether to disconnect the GooglePlus channel.
	 */
	public static int REQUEST_SHOW_LEADERBOARD = 10000;
	public static int REQUEST_SHOW_ACHIVEMENT = 10001;



	// Channel Connect Option List
	private static List<ChannelConnectOption> ms_channelConnectOptionList = null;


	/**
	 * Every entry point that touches SDK UI posts through here. Before CreateSession stores the
	 * Activity, the runnable is dropped without a log, so such calls do nothing. runOnUiThread
	 * runs the task at once when already on the UI thread and posts it otherwise.
	 */
	private static void _RunOnUiThread(Runnable runnable)
	{
		if( ms_context == null )
		{
			return;
		}
		
		ms_context.runOnUiThread(runnable);
	}


	/**
	 * Maps the game's channel number to an SDK channel name: 1 is Facebook, 4 is EmailAuth, and 2
	 * or any other number is GooglePlus, so 3 also becomes GooglePlus.
	 */
	public static String _GetNativeChannel(int intChannel)
	{
		switch( intChannel )
		{
			case 1:
			{
				return "Facebook";
			}
			case 4:
			{
				return "EmailAuth";
			}
			case 2:
			{
				return "GooglePlus";
			}
			default:
			{
				return "GooglePlus";
			}
		}
	}

	/**
	 * Inverse of _GetNativeChannel, used when reporting back to the game. Unknown names fall to 1,
	 * so a round trip of channel 3 comes back as 2, not 3. A null name throws NullPointerException
	 * at the first equals.
	 */
	public static int _GetIntChannel(String nativeChannel)
	{
		if (nativeChannel.equals("Facebook"))
			return 1;
		else if (nativeChannel.equals("GooglePlus"))
			return 2;
		else if (nativeChannel.equals("EmailAuth"))
			return 4;
		else
			return 1;
	}

	// Maps the game's location codes to the SDK's location values
	private static int _GetNativeLocation(int height)
	{
		// Codes 201 to 203 become 1 to 3. Codes 301, 302 and 401 to 405 keep their value through
		// the named constants, 100 stays 100, and anything else returns 0. For example, 402 gives
		// CUSTOMERSUPPORT_FAQ and 250 gives 0.
		switch(height)
		{
			case 201:
				return 1;
			case 202:
				return 2;
			case 203:
				return 3;
			case 301:
				return NOTICE_INTRO;
			case 302:
				return NOTICE_INGAME;
			case 401:
				return CUSTOMERSUPPORT_HOME;
			case 402:
				return CUSTOMERSUPPORT_FAQ;
			case 403:
				return CUSTOMERSUPPORT_INQUIRY;
			case 404:
				return CUSTOMERSUPPORT_GUIDE;
			case 405:
				return CUSTOMERSUPPORT_INQUIRY_HISTORY;
			case 100:
				return 100;
		}

		return 0;
	}

	/**
	 * Fetches the advertising ID on an AsyncTask worker because the Play services lookup blocks
	 * and must not run on the UI thread. The result only lands in ms_platformADID, with no
	 * callback, so GetCommonLog may still see null right after CreateSession.
	 */
	private static void getADID()
	{
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ms_context);
					if (adInfo != null){
						// A null ID from the provider is stored as an empty string, so readers see
						// empty rather than null once this task has run.
						String adId = adInfo.getId() == null ? new String() : adInfo.getId();
						ms_platformADID = adId;
						return;
					}

					ms_platformADID = new String();

				} catch (IOException e) {
					// Unrecoverable error connecting to Google Play services.
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}

				// Reached after a null info object or one of the caught exceptions, leaving an
				// empty ID in both cases. Only the path with a valid info object returns earlier.
				ms_platformADID = new String();
			}
		});
	}




	/**
	 * Shows the terms of service and forwards open, fail and close to the game as
	 * UI_VIEW_TYPE_TERMS_OF_SERVICE. Both ShowTermsOfServiceView and ResetSession lead here.
	 */
	private static void _CheckTermsOfServiceView()
	{
		Log.e(TAG, "showTermsOfService");
		TermsOfService.show(new TermsListener() {

			@Override
			public void onOpened() {
				Log.e(TAG, "showTermsOfServiceView onOpened");
				OnShowViewOpened(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}

			@Override
			public void onFailed(int code, String message, Object obj) {
				Log.e(TAG, "showTermsOfServiceView onFailed");
				OnShowViewFailed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}

			@Override
			public void onClosed(int code, String message, Map<String, Boolean> map) {
				// Only a close with code 0 and a non-null map applies the initial push choice. The
				// value under that key is passed on only when present, so a missing entry leaves
				// push settings untouched.
				if (code == 0 && map != null) {
					Boolean allow = map.get("game_news_and_offers_ko");
					if (allow != null) {
						TermsOfService.setInitialPushAllow(allow, null,null);
					}
				}
				Log.e(TAG, "showTermsOfServiceView onClosed");
				OnShowViewClosed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}

		});

	}

	/**
	 * Starts a channel link. The channel name is captured so the callback can report the game's
	 * channel number through _GetIntChannel.
	 */
	private static void _ConnectToChannel(final String channel)
	{
		Session.getInstance().connectToChannel(channel,  new ConnectToChannelListener() {
			
			@Override
			public void onConnect(Result result, List<ChannelConnectOption> options) {
				
				// Saved before branching, including on failure, so SelectChannelConnectOption
				// later chooses among the options of this latest attempt.
				ms_channelConnectOptionList = options;
				if(result.isSuccess())
				{
					OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_SUCCESS, options);
				}
				else
				{
					// Result code 131073 is reported as USER_CANCELED with an empty list, 327682
					// as USED_CHANNEL_ID and 327683 as NEW_CHANNEL_ID, both with the SDK's
					// options. Every other failure becomes FAILURE.
					if(131073 == result.getCode())
					{
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_USER_CANCELED, new ArrayList<ChannelConnectOption>());
					}
					else if(327682 == result.getCode())
					{
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID, options);
					}
					else if(327683 == result.getCode())
					{
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID, options);
					}
					else
					{
						if(true == result.getDomain().equals("GOOGLEPLUS_DOMAIN"))
						{
						}
						
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_FAILURE, options);
					}
				}
			}
		});
	}
	
	/**
	 * The listener never checks the result, so the game is told of a disconnect whatever the
	 * outcome.
	 */
	private static void _DisconnectFromChannel(final String channel)
	{
		DisconnectFromChannelListener listener = new DisconnectFromChannelListener() {
						
			@Override
			public void onDisconnect(Result result) {
				OnDisconnectFromChannelSuccess(_GetIntChannel(channel));
			}
		};



		Session.getInstance().disconnectFromChannel(channel,listener);
	}
	
	/**
	 * Sign-in has three outcomes. Success reports the game token together with the common log
	 * elements. One specific code pair resets the session instead of reporting. Every other
	 * failure reports the result code.
	 */
	private static void _SignIn()
	{
		SignInListener listener = new SignInListener() {

			@Override
			public void onSignIn(Result result) {
				if( result.isSuccess() )
				{
					// The token is read inside the success callback and captured for the later
					// elements callback. OnSignInSuccess therefore waits until CommonLog delivers
					// the elements.
					final String gameToken = ms_session.getGameToken();

					CommonLog.getElements(new CommonLog.ElementListener() {
						@Override
						public void onGetElements(String elements) {
							Log.d(TAG, "[JW] : onSignIn onGetElements: " + elements);
							OnSignInSuccess(gameToken, elements);
						}
					});
				}
				else if (result.getCode()==65538 && result.getDetailCode()==1009) {
					ResetSession();
				} else
				{
					int errorCode = result.getCode();
					OnSignInFailure(errorCode);
				}
			}
		};
		
		Session.getInstance().signIn(listener);
	}
	
	/**
	 * Handles channel sign-ins reported by the session's listener rather than started by
	 * _ConnectToChannel. Every outcome is sent through OnConnectToChannel with an empty option
	 * list.
	 */
	private static void _SetChannelSignInListener() 
	{
		ms_session.setChannelSignInListener(new ChannelSignInListener() {
			
			@Override
			public void onChannelSignIn(Result result, final String nativeChannel) {

				// Code 196609 in any domain, or code 65537 in the named domain, triggers a
				// GooglePlus disconnect. That disconnect's callback reports the channel that
				// signed in, not GooglePlus, and the connect result below is still sent as well.
				boolean sleepAccount = false;
				if (result.getDomain().equals("NETMARBLES_DOMAIN") && result.getCode() == 65537)
					sleepAccount = true;

				if (result.getCode() == 196609 || sleepAccount ) {
					ms_session.disconnectFromChannel("GooglePlus", new DisconnectFromChannelListener() {
						@Override
						public void onDisconnect(Result disconnectResult) {
							OnDisconnectFromChannelSuccess(_GetIntChannel(nativeChannel));
						}
					});
				}


				if(result.isSuccess())
				{
					Log.e(TAG, "onChannelSignIn succeed " + nativeChannel);
					OnConnectToChannel(_GetIntChannel(nativeChannel), CHANNEL_CONNECT_RESULT_SUCCESS, new ArrayList<ChannelConnectOption>());
				}
				else
				{
					if(131073 == result.getCode())
					{
						OnConnectToChannel(_GetIntChannel(nativeChannel), CHANNEL_CONNECT_RESULT_USER_CANCELED, new ArrayList<ChannelConnectOption>());
					}
					else
					{
						Log.e(TAG, "onChannelSignIn fail " + nativeChannel + ", " + result);
						OnConnectToChannel(_GetIntChannel(nativeChannel), CHANNEL_CONNECT_RESULT_FAILURE, new ArrayList<ChannelConnectOption>());
					}
				}
			}
		});
	}

	/**
	 * Forwards SDK reward events to the game. CreateSession installs this listener once the
	 * session exists.
	 */
	public static void _SetRewardListener()
	{
		AppEvents.setRewardListener(new RewardListener()
		{
			public void onRewarded()
			{
				Log.e(TAG, "## AppEvents.RewardListener.onRewarded");
				OnRewarded();
			}

		});

	}

	/**
	 * Forwards each deep link URI to the game as its string form. CreateSession installs this
	 * listener after the session is created.
	 */
	public static void _SetDeepLinkListener()
	{
		Log.e(TAG, "## ZalvovanS._SetDeepLinkListener");
		AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener()
		{
			public void onDeepLink(Uri uri)
			{
				Log.e(TAG, "## AppEvents.DeepLinkListener.onDeepLink : " + uri.toString());
				OnDeepLink(uri.toString());
			}
		});
	}

	/**
	 * Checks the current notification permission and asks the user when the SDK reports -1. The
	 * request's outcome is only logged; the game is not told.
	 */
	public static void _SetPushpermission()
	{
		Log.e(TAG, "###ZalvovanS._SetPushpermission");
		int permission_code = PushNotification.getCurrentNotificationPermissionCode(ms_context);
		// -1: notification permission denied
		if (permission_code == -1) {
			Log.e(TAG, "###ZalvovanS.PERMISSION_CODE_DENIED");
			PushNotification.requestNotificationPermission(ms_context, new PushNotification.NotificationPermissionResultListener() {
				@Override
				public void onRequestPermissionResult(int i) {
					Log.e(TAG, "###ZalvovanS.onRequestPermissionResult");
				}
			});
		}
	}

	/**
	 * Callbacks implemented in the game's native library. That library must be loaded before any
	 * listener here fires, or the JVM throws UnsatisfiedLinkError. Many are called from SDK
	 * callbacks, on whatever thread the SDK uses.
	 */
	public static native void OnNewIntentEvent(String uri);
	public static native void OnDeepLink(String url);
	public static native void OnSessionCreated();
	public static native void OnSignInSuccess(String gameToken, String gameGlobalSettings);
	public static native void OnSignInFailure(int resultCode);
	public static native void OnConnectToChannel(int channel, int result, List<ChannelConnectOption> options);
	public static native void OnDisconnectFromChannelSuccess(int channel);
	public static native void OnSelectChannelConnectOption(boolean success);
	public static native void OnGetAllowPushNotification(boolean success, boolean bNotice, boolean bNews, boolean bAds);
	public static native void OnSetAllowPushNotification(boolean success);
	public static native void OnShowViewRewarded(int viewType);
	public static native void OnShowViewOpened(int viewType);
	public static native void OnShowViewClosed(int viewType);
	public static native void OnShowViewFailed(int viewType);
	public static native void OnShowUIViewRewarded(int viewType);
	public static native void OnShowUIViewOpened(int viewType);
	public static native void OnShowUIViewClosed(int viewType);
	public static native void OnShowUIViewFailed(int viewType);
	public static native void OnDetectNotifyEvent(int update, String versionUrl);
	public static native void OnSetLocalPushNotification(int key, int result);
	public static native void OnGameClosed(boolean result);
	public static native void OnRegisterCodeResult(int result);
	public static native void OnReRegisterCode(String code);
	public static native void OnRegisterCodeFailed(int resultCode);
	public static native void OnGetRegisteredCode(int resultCode, String registeredCode);
	public static native void OnLoadPlayerIDResult(boolean result);
	public static native void OnRewarded();
	public static native void OnVerifySuccess(String playerId, long codeExpiredDate);
	public static native void OnVerifyFailed(int code);
	public static native void OnCommonLogUpdated(String commonLog);

	


	/**
	 * Hands the Activity to the SDK at creation time. Unlike CreateSession, it stores nothing in
	 * this class.
	 */
	public static void onCreate(Activity activity)
	{
		Session.onCreated(activity);
	}
	
	/**
	 * The SDK sees the intent first. Only an intent carrying a data URI is then forwarded to the
	 * game, so an intent without data sends nothing.
	 */
	public static void OnNewIntent(Context context, Intent intent)
	{
		Log.e(TAG, "OnNewIntent");
		Session.onNewIntent(context, intent);

		Uri appLinkData = intent.getData();

		if( appLinkData != null )
		{
			String appLinkDataString = appLinkData.toString();
			OnNewIntentEvent(appLinkDataString);
		}
	}
	
	/**
	 * Asks Session.getInstance directly rather than ms_session. When a leaderboard or achievement
	 * screen returns result code 10001, a GooglePlus disconnect follows. In every case with a
	 * session, the result is then handed to the session.
	 */
	public static void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getInstance();
		Log.e(TAG, "ZalvovanS.OnActivityResult : " + session);
		if( session == null )
		{
			return;
		}
		if (REQUEST_SHOW_LEADERBOARD == requestCode && 10001 == resultCode) {
			_DisconnectFromChannel("GooglePlus");
		}
		else if (REQUEST_SHOW_ACHIVEMENT == requestCode && 10001 == resultCode) {

			Log.e(TAG, "-------------------------ZalvovanS. REQUEST_SHOW_ACHIVEMENT ");
			// Unlike the leaderboard branch, this disconnect goes straight to the session with an
			// empty listener, so the game gets no disconnect callback.
			session.disconnectFromChannel("GooglePlus", new DisconnectFromChannelListener() {
				@Override
				public void onDisconnect(Result result) {

				}
			});
		}
		session.onActivityResult(requestCode, resultCode, data);
	}
	

	
	
	/**
	 * Folds the update level into ms_detectNotifyCode as a bit mask. Level n sets bit value
	 * 2^(n-1) and every higher bit up to 16, so level 1 gives 31, level 3 gives 4|8|16 = 28, and
	 * level 5 gives 16. Bits are only added, never cleared, and levels outside 1 to 5 leave the
	 * mask unchanged.
	 */
	public static void OnDetectNotify(int update, String versionUrl)
	{
		switch(update)
		{
			case 1:
			{
				ms_detectNotifyCode = (ms_detectNotifyCode | 1);
				ms_detectNotifyCode = (ms_detectNotifyCode | 2);
				ms_detectNotifyCode = (ms_detectNotifyCode | 4);
				ms_detectNotifyCode = (ms_detectNotifyCode | 8);
				ms_detectNotifyCode = (ms_detectNotifyCode | 16);
				break;
			}
			case 2:
			{
				ms_detectNotifyCode = (ms_detectNotifyCode | 2);
				ms_detectNotifyCode = (ms_detectNotifyCode | 4);
				ms_detectNotifyCode = (ms_detectNotifyCode | 8);
				ms_detectNotifyCode = (ms_detectNotifyCode | 16);
				break;
			}
			case 3:
			{
				ms_detectNotifyCode = (ms_detectNotifyCode | 4);
				ms_detectNotifyCode = (ms_detectNotifyCode | 8);
				ms_detectNotifyCode = (ms_detectNotifyCode | 16);
				break;
			}
			case 4:
			{
				ms_detectNotifyCode = (ms_detectNotifyCode | 8);
				ms_detectNotifyCode = (ms_detectNotifyCode | 16);
				break;
			}
			case 5:
			{
				ms_detectNotifyCode = (ms_detectNotifyCode | 16);
				break;
			}
		}
		
		Log.e(TAG,"OnDetectNotify");
		
		// The mask is updated even without a session, but the game is told only when one exists.
		// GetDetectNotifyCode still returns the accumulated value either way.
		if(null == ms_session)
		{
			Log.e(TAG,"OnDetectNotify, session is null!");
			return ;
		}
		
		OnDetectNotifyEvent(update, versionUrl);
	}
	
	
	
	/**
	 * This and the lifecycle forwarders below are skipped until CreateSession has stored a
	 * session.
	 */
	public static void OnResume()
	{
		if( ms_session != null )
		{
			ms_session.onResume();
		}
	}
	
	public static void OnPause()
	{
		if( ms_session != null )
		{
			ms_session.onPause();
		}
	}

	public static void OnStop()
	{
		if( ms_session != null )
		{
			ms_session.onStop();
		}
	}
	
	public static void OnDestroy()
	{
		if( ms_session != null )
		{
			ms_session.onDestroy();
		}
	}	
	
	public static void OnConfigurationChanged(Configuration configuration)
	{
		if( ms_session != null )
		{
			ms_session.onConfigurationChanged(configuration);
		}
	}

	public static void OnRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults)
	{
		if( ms_session != null )
		{
			ms_session.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static void HideQuickMenuView()
	{
	}
	
	public static void ShowQuickMenuView()
	{
	}
	
	/**
	 * Zone and logging are set on the SDK configuration directly, without a session, so they can
	 * run before CreateSession.
	 */
	public static void SetZone(String zone)
	{
		com.zalvovan.Configuration.setZone(zone);
	}
	
	public static void SetUseLog(boolean useLog)
	{
		com.zalvovan.Configuration.setUseLog(useLog);
	}
	
	/**
	 * Must be the first call: it stores the Activity that _RunOnUiThread needs. A Context that is
	 * not an Activity throws ClassCastException at this cast.
	 */
	public static void CreateSession(Context context)
	{
		ms_context = (Activity)context;
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The advertising ID lookup and the listeners are set up only after createSession
				// succeeds, and OnSessionCreated is sent last so the game sees a fully wired
				// session. On failure only a log line is written and the game is never told.
				if(Session.createSession(ms_context))
				{
					ms_session = Session.getInstance();
					getADID();
					_SetPushpermission();
					_SetChannelSignInListener();
					_SetRewardListener();
					_SetDeepLinkListener();
					setCommonLogEventListener();

					OnSessionCreated();
				}
				else
				{
					Log.e(TAG, "ZalvovanS.CreateSession, Failed to create session.");
				}
			}
		});
	}
	
	/**
	 * Sign-in runs on the UI thread. The outcome comes back through OnSignInSuccess or
	 * OnSignInFailure, or not at all when the session is reset.
	 */
	public static void SignIn()
	{
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				_SignIn();
			}
		});
	}
	
	/**
	 * The game's channel number is converted inside the runnable; see _GetNativeChannel for how
	 * unknown numbers are handled.
	 */
	public static void ConnectToChannel(final int channel)
	{
		_RunOnUiThread(new Runnable() {

			@Override
			public void run() {
				_ConnectToChannel(_GetNativeChannel(channel));
					
			}
		});
	}
	
	public static void DisconnectFromChannel(final int channel)
	{
		_RunOnUiThread(new Runnable() {

			@Override
			public void run() {
				_DisconnectFromChannel(_GetNativeChannel(channel));
					
			}
		});
	}
	
	/**
	 * Searches the options saved by the last _ConnectToChannel callback and selects the first one
	 * whose type value equals channelOption. When none matches, OnSelectChannelConnectOption is
	 * never called.
	 */
	public static void SelectChannelConnectOption(final int channelOption)
	{
		_RunOnUiThread(new Runnable() {

			@Override
			public void run() {
				int size = ms_channelConnectOptionList.size();
				for( int i = 0; i < size; i++ )
				{
					ChannelConnectOption channelConnectOption = ms_channelConnectOptionList.get(i);
					if( channelConnectOption.getType().getValue() == channelOption )
					{
						Session.getInstance().selectChannelConnectOption(channelConnectOption, new SelectChannelConnectOptionListener() {
							
							@Override
							public void onSelect(Result result) {
								OnSelectChannelConnectOption(result.isSuccess());
							}
						});
						break;
					}
				}
					
			}
		});
	}

	public static void ShowTermsOfServiceView()
	{
		_RunOnUiThread(new Runnable() {

			@Override
			public void run() {
				_CheckTermsOfServiceView();
			}
		});
	}

	/**
	 * Maps the game's location code, so promotion codes 201 to 203 reach the SDK as 1 to 3. Every
	 * state is reported as UI_VIEW_TYPE_PROMOTION.
	 */
	public static void ShowPromotionView(final int location)
	{
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				_ShowUIView(_GetNativeLocation(location), new OnWebViewEventListener() {

					@Override
					public void onEvent(WebViewState state, WebViewResult result)
					{
						switch (state)
						{
							case OPENED:
								OnShowViewOpened(UI_VIEW_TYPE_PROMOTION);
								break;
							case CLOSED:
								OnShowViewClosed(UI_VIEW_TYPE_PROMOTION);
								break;
							case FAILED:
								OnShowViewFailed(UI_VIEW_TYPE_PROMOTION);
								break;
							case REWARDED:
								OnShowViewRewarded(UI_VIEW_TYPE_PROMOTION);
								break;
						}

					}
				});
			}
		});


	}


	/**
	 * Unlike ShowPromotionView, the location goes to the SDK unmapped, and events are reported as
	 * UI_VIEW_TYPE_WEB_VIEW.
	 */
	public static void ShowWithLocation(final int location)
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				_ShowUIView(location, new OnWebViewEventListener()
				{
						@Override
						public void onEvent(WebViewState state, WebViewResult result)
						{
							switch (state)
							{
								case OPENED:
									OnShowViewOpened(UI_VIEW_TYPE_WEB_VIEW);
									break;
								case CLOSED:
									OnShowViewClosed(UI_VIEW_TYPE_WEB_VIEW);
									break;
								case FAILED:
									OnShowViewFailed(UI_VIEW_TYPE_WEB_VIEW);
									break;
								case REWARDED:
									OnShowViewRewarded(UI_VIEW_TYPE_WEB_VIEW);
									break;
							}
						}
				});
			}
		});
	}

	/**
	 * Only a code that maps to NOTICE_INTRO (301) shows the intro notice. Code 302 and any other
	 * code, including unknown ones that map to 0, show the in-game notice.
	 */
	public static void ShowNoticeView(final int location)
	{
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				if( ZalvovanS._GetNativeLocation(location) == NOTICE_INTRO)
				{
					WebView.contents(new Notice.Intro()).listener(new OnWebViewEventListener()
					{

						@Override
						public void onEvent(WebViewState state, WebViewResult result)
						{
							switch (state)
							{
								case OPENED:
									OnShowViewOpened(UI_VIEW_TYPE_NOTICE);
									break;
								case CLOSED:
									OnShowViewClosed(UI_VIEW_TYPE_NOTICE);
									break;
								case FAILED:
									OnShowViewFailed(UI_VIEW_TYPE_NOTICE);
									break;
								case REWARDED:
									OnShowViewRewarded(UI_VIEW_TYPE_NOTICE);
									break;
							}

						}
					}).show();
				}
				else
				{
					WebView.contents(new Notice.InGame()).listener(new OnWebViewEventListener()
					{

						@Override
						public void onEvent(WebViewState state, WebViewResult result)
						{
							switch (state)
							{
								case OPENED:
									OnShowViewOpened(UI_VIEW_TYPE_NOTICE);
									break;
								case CLOSED:
									OnShowViewClosed(UI_VIEW_TYPE_NOTICE);
									break;
								case FAILED:
									OnShowViewFailed(UI_VIEW_TYPE_NOTICE);
									break;
								case REWARDED:
									OnShowViewRewarded(UI_VIEW_TYPE_NOTICE);
									break;
							}

						}
					}).show();
				}
			}

		});
	}

	/**
	 * Uses the SDK's own coupon location, so no game code is involved.
	 */
	public static void ShowCouponView()
	{
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				_ShowUIView(com.zalvovan.uiview.Coupon.COUPON, new OnWebViewEventListener()
				{

					@Override
					public void onEvent(WebViewState state, WebViewResult result)
					{
						switch (state)
						{
							case OPENED:
								OnShowViewOpened(UI_VIEW_TYPE_COUPON);
								break;
							case CLOSED:
								OnShowViewClosed(UI_VIEW_TYPE_COUPON);
								break;
							case FAILED:
								OnShowViewFailed(UI_VIEW_TYPE_COUPON);
								break;
							case REWARDED:
								OnShowViewRewarded(UI_VIEW_TYPE_COUPON);
								break;
						}

					}
				});
			}
		});
	}

	/**
	 * The page code is mapped first and matched against the final CUSTOMERSUPPORT_ constants. A
	 * code outside 401 to 405 matches no case, so nothing is shown and nothing is reported.
	 */
	public static void ShowCustomerSupportView(int page)
	{
		switch(ZalvovanS._GetNativeLocation(page))
		{
			case ZalvovanS.CUSTOMERSUPPORT_HOME:
			{
				_RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						_ShowUIView(com.zalvovan.uiview.CustomerSupport.HOME, new OnWebViewEventListener()
						{

							@Override
							public void onEvent(WebViewState state, WebViewResult result)
							{
								switch (state)
								{
									case OPENED:
										OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}

							}
						});
					}
				});
				break;
			}
			case CUSTOMERSUPPORT_FAQ:
			{
				_RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						_ShowUIView(com.zalvovan.uiview.CustomerSupport.FAQ, new OnWebViewEventListener()
						{

							@Override
							public void onEvent(WebViewState state, WebViewResult result)
							{
								switch (state)
								{
									case OPENED:
										OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}

							}
						});
					}
				});
				break;
			}
			case CUSTOMERSUPPORT_INQUIRY:
			{
				_RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						_ShowUIView(com.zalvovan.uiview.CustomerSupport.INQUIRY, new OnWebViewEventListener()
						{

							@Override
							public void onEvent(WebViewState state, WebViewResult result)
							{
								switch (state)
								{
									case OPENED:
										OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}

							}
						});
					}
				});
				break;
			}
			case CUSTOMERSUPPORT_GUIDE:
			{
				_RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						_ShowUIView(com.zalvovan.uiview.CustomerSupport.GUIDE, new OnWebViewEventListener()
						{

							@Override
							public void onEvent(WebViewState state, WebViewResult result)
							{
								switch (state)
								{
									case OPENED:
										OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}

							}
						});
					}
				});
				break;
			}
			case CUSTOMERSUPPORT_INQUIRY_HISTORY:
			{
				_RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						_ShowUIView(com.zalvovan.uiview.CustomerSupport.INQUIRY_HISTORY, new OnWebViewEventListener()
						{

							@Override
							public void onEvent(WebViewState state, WebViewResult result)
							{
								switch (state)
								{
									case OPENED:
										OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case CLOSED:
										OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case FAILED:
										OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
									case REWARDED:
										OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
										break;
								}


							}
						});

					}
				});
				break;
			}
		}


	}

	/**
	 * Customer support page codes. Unlike the other constants here they are final compile-time
	 * constants, which lets ShowCustomerSupportView use them as switch labels.
	 */
	public static final int CUSTOMERSUPPORT_HOME = 401;
	public static final int CUSTOMERSUPPORT_FAQ = 402;
	public static final int CUSTOMERSUPPORT_INQUIRY = 403;
	public static final int CUSTOMERSUPPORT_GUIDE = 404;
	public static final int CUSTOMERSUPPORT_INQUIRY_HISTORY = 405;
	
	/**
	 * Uses the SDK UIView listener directly, so each of its four events maps straight to a
	 * UI_VIEW_TYPE_GAME_REVIEW callback.
	 */
	public static void ShowGameReviewView()
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIView.show(GameReview.GAME_REVIEW, new UIView.UIViewListener() {
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_GAME_REVIEW);

					}

					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_GAME_REVIEW);
					}

					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_GAME_REVIEW);
					}

					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_GAME_REVIEW);
					}
				});


			}
		});

	}
	
	/**
	 * Opens the given URL in the SDK web view. When the view closes, it flips the game Activity's
	 * system UI flags and puts the Activity back into landscape.
	 */
	public static void ShowGameGuideView(final String url)
	{
		_RunOnUiThread( new Runnable()
		{
			public void run()
			{
				WebView.contents(url).listener(new OnWebViewEventListener() {
					@Override
					public void onEvent(WebViewState state, WebViewResult result) {
						switch (state) {
							case OPENED:
								OnShowViewOpened(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case CLOSED:
								OnShowViewClosed(UI_VIEW_TYPE_GAME_GUIDE);
								int uiOptions = GameActivity.Get().getWindow().getDecorView().getSystemUiVisibility();
								// XOR toggles each of the three flags against the current
								// visibility: a flag that is set becomes clear, and one that is
								// clear becomes set.
								uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
								uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
								uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
								GameActivity.Get().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
								// Sensor landscape allows either landscape direction, so the game
								// returns to landscape after the web page closes.
								GameActivity.Get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
								break;
							case FAILED:
								OnShowViewFailed(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case REWARDED:
								OnShowViewRewarded(UI_VIEW_TYPE_GAME_GUIDE);
								break;
						}

					}
				}).show();
			};
		});
	}

	/**
	 * Follows the same flow as ShowGameGuideView and also reports under UI_VIEW_TYPE_GAME_GUIDE,
	 * so the game cannot tell the two views apart by type.
	 */
	public static void ShowCommonView(final String url)
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView.contents(url).listener(new OnWebViewEventListener() {
					@Override
					public void onEvent(WebViewState state, WebViewResult result) {
						switch (state) {
							case OPENED:
								OnShowViewOpened(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case CLOSED:
								OnShowViewClosed(UI_VIEW_TYPE_GAME_GUIDE);
								int uiOptions = GameActivity.Get().getWindow().getDecorView().getSystemUiVisibility();
								uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
								uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
								uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
								GameActivity.Get().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
								GameActivity.Get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
								break;
							case FAILED:
								OnShowViewFailed(UI_VIEW_TYPE_GAME_GUIDE);
								break;
							case REWARDED:
								OnShowViewRewarded(UI_VIEW_TYPE_GAME_GUIDE);
								break;
						}

					}
				}).show();
			}
		});
	}

	public static void ShowCafeView(final String url)
	{
	}

	/** The exit pop-up; the player's exit is reported to the game. */
	public static void ShowExitView()
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIView.show(com.zalvovan.uiview.Exit.EXIT, new UIView.UIViewListener() {
					public void onOpened() {}
					// Closing reports true and failing reports false. Open and reward are ignored,
					// so the game hears only about close and failure.
					public void onClosed() { OnGameClosed(true); }
					public void onFailed() { OnGameClosed(false); }
					public void onRewarded() {}
				});
			}
		});
	}

	/** Shows the UI plug-in that holds the location, telling the listener as a web view would. */
	private static void _ShowUIView(int location, final OnWebViewEventListener listener)
	{
		UIView.show(location, new UIView.UIViewListener() {
			// WebViewResult is always null here, so a listener shared with real web views must not
			// rely on it. Every listener in this class ignores it.
			public void onOpened() { listener.onEvent(WebViewState.OPENED, null); }
			public void onClosed() { listener.onEvent(WebViewState.CLOSED, null); }
			public void onFailed() { listener.onEvent(WebViewState.FAILED, null); }
			public void onRewarded() { listener.onEvent(WebViewState.REWARDED, null); }
		});
	}
	
	/**
	 * The three flags become ON or OFF on the caller's thread before the UI-thread hop. The game
	 * learns only whether the SDK call succeeded.
	 */
	public static void SetAllowPushNotification(boolean notice, boolean game, boolean nightNotice)
	{
		AllowTypes allowTypes = new AllowTypes(notice?AllowType.ON: AllowType.OFF,
				game?AllowType.ON:AllowType.OFF,
				nightNotice?AllowType.ON:AllowType.OFF);
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PushNotification.INSTANCE.setAllowPushNotification(ms_context, allowTypes, 
						new Function1<Result, kotlin.Unit>(){
					@Override
					public Unit invoke(Result result) {
						OnSetAllowPushNotification(result.isSuccess());
						// Returning null satisfies the Kotlin Unit return type when the function
						// is implemented from Java.
						return null;
					}});
			}
		});
	}
	

	
	public static void GetAllowPushNotification()
	{
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Each category is reported true only when the SDK returns ON; any other state
				// reads as false.
				PushNotification.INSTANCE.getAllowPushNotification(ms_context, new Function2<Result, PushNotification.AllowTypes, Unit>() {
					@Override
					public Unit invoke(Result result, PushNotification.AllowTypes allowTypes) {
						OnGetAllowPushNotification(result.isSuccess(),
								allowTypes.getNotice().equals(AllowType.ON),
								allowTypes.getGame().equals(AllowType.ON),
								allowTypes.getNightNotice().equals(AllowType.ON)
								);
						return null;
					}
				});
			}
		});
	}

	public static String GetNMDeviceKey()
	{
		return Util.getNMDeviceKey();
	}

	/**
	 * This and the getters below return an empty string, not null, when no session exists yet.
	 */
	public static String GetGameToken()
	{
		if( ms_session == null )
		{
			return new String();
		}
		
		return ms_session.getGameToken();
	}

	public static String GetPlayerId()
	{
		if( ms_session == null )
		{
			return new String();
		}
		
		return ms_session.getPlayerID();
	}
	
	/**
	 * The channel number goes through _GetNativeChannel, so an unknown number asks for the
	 * GooglePlus ID.
	 */
	public static String GetChannelId(int channelType)
	{
		if( ms_session == null )
		{
			return new String();
		}
		
		return ms_session.getChannelID( _GetNativeChannel(channelType) );
	}
	
	/**
	 * Mirrors SetLanguage's table. Any language without a case here, including NONE, falls to
	 * ko_KR.
	 */
	public static String GetLanguage()
	{
		Language language = com.zalvovan.Configuration.getLanguage();
		switch(language)
		{
			case KOREAN:
			{
				return "ko_KR";
			}
			case ENGLISH:
			{
				return "en";
			}
			case JAPANESE:
			{
				return "ja_JP";
			}
			case THAI:
			{
				return "th_TH";
			}
			case SIMPLIFIED_CHINESE:
			{
				return "zh_CN";
			}
			case TRADITIONAL_CHINESE:
			{
				return "zh_TW";
			}
			case TURKISH:
			{
				return "tr";
			}
			case ARABIC:
			{
				return "ar";
			}
			case FRENCH:
			{
				return "fr";
			}
			case ITALIAN:
			{
				return "it";
			}
			case GERMAN:
			{
				return "de";
			}
			case SPANISH:
			{
				return "es";
			}
			case PORTUGUESE:
			{
				return "pt";
			}
			case INDONESIAN:
			{
				return "id_ID";
			}
			case RUSSIAN:
			{
				return "ru";
			}
			default:
			{
				return "ko_KR";
			}
		}
	}

	public static String GetCountryCode()
	{
		if( ms_session == null )
		{
			return new String();
		}
		
		return ms_session.getCountryCode();
	}

	public static String GetJoinedCountryCode()
	{
		if( ms_session == null )
		{
			return new String();
		}
		
		return ms_session.getJoinedCountryCode();
	}
	
	/**
	 * Uses SessionImpl's instance rather than ms_session, so it can answer whenever that instance
	 * exists, even before CreateSession.
	 */
	public static String GetCityCode()
	{
		if( SessionImpl.getInstance() == null )
		{
			return new String();
		}
		
		return SessionImpl.getInstance().getCity();
	}
	
	public static void SetWorldId(String worldId)
	{

		if( ms_session == null )
		{
			return ;
		}
		ms_session.setWorld(worldId);
	}
	
	public static void RemoveWorldId()
	{
		if( ms_session == null )
		{
			return ;
		}
		
		ms_session.removeWorld();
	}
	
	/**
	 * Writes the same ID into the network and log extension caches under different keys. No
	 * session is needed.
	 */
	public static void SetCharacterId(String characterId)
	{

		NetworkExtensionCache.getInstance().put( "NMCharacterID" , characterId );
		LogExtensionCache.getInstance().put( "I_NMCharacterID" , characterId );
	}
	
	/**
	 * Unknown or unsupported strings leave Language.NONE: SetLanguage("xx") sets NONE, and
	 * GetLanguage then answers ko_KR. A null argument throws NullPointerException at the first
	 * equals.
	 */
	public static void SetLanguage(String language)
	{
		Language nmLanguage = Language.NONE;
		if(true == language.equals("ko_KR"))
		{
			nmLanguage = Language.KOREAN;
		}
		else if(true == language.equals("en"))
		{
			nmLanguage = Language.ENGLISH;
		}
		else if(true == language.equals("ja_JP"))
		{
			nmLanguage = Language.JAPANESE;
		}
		else if(true == language.equals("th_TH"))
		{
			nmLanguage = Language.THAI;
		}
		else if(true == language.equals("zh_CN"))
		{
			nmLanguage = Language.SIMPLIFIED_CHINESE;
		}
		else if(true == language.equals("zh_TW"))
		{
			nmLanguage = Language.TRADITIONAL_CHINESE;
		}
		else if(true == language.equals("tr"))
		{
			nmLanguage = Language.TURKISH;
		}
		else if(true == language.equals("ar"))
		{
			nmLanguage = Language.ARABIC;
		}
		else if(true == language.equals("fr"))
		{
			nmLanguage = Language.FRENCH;
		}
		else if(true == language.equals("it"))
		{
			nmLanguage = Language.ITALIAN;
		}
		else if(true == language.equals("de"))
		{
			nmLanguage = Language.GERMAN;
		}
		else if(true == language.equals("es"))
		{
			nmLanguage = Language.SPANISH;
		}
		else if(true == language.equals("pt"))
		{
			nmLanguage = Language.PORTUGUESE;
		}
		else if(true == language.equals("id_ID"))
		{
			nmLanguage = Language.INDONESIAN;
		}
		else if(true == language.equals("ru"))
		{
			nmLanguage = Language.RUSSIAN;
		}

		// Any exception from setLanguage is printed and swallowed, so the game gets no error. The
		// second log line shows the language as read back.
		try
		{
			Log.e(TAG, "ZalvovanS.AOS REQUEST SET LANGUAGE: " + nmLanguage.toString() );
			com.zalvovan.Configuration.setLanguage(nmLanguage);
			Log.e(TAG, "ZalvovanS.AOS REQUEST SET LANGUAGE: " + GetLanguage().toString() );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Upper-cases only the first character. Null or empty input gives an empty string, and text
	 * that already starts upper-case is returned unchanged.
	 */
	private static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		char first = text.charAt(0);
		if (Character.isUpperCase(first)) {
			return text;
		} else {
			return Character.toUpperCase(first) + text.substring(1);
		}
	}
	/**
	 * Avoids repeating the maker's name. For maker "acme" and model "acme X1" the result is "Acme
	 * X1", while model "Z2" gives "Acme Z2". The prefix test is case-sensitive.
	 */
	private static String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Builds a comma list of linked channels for the common log using its own numbers, checked in
	 * this order: GooglePlus 5, Facebook 1, EmailAuth 4. It returns 100 when none is linked;
	 * GooglePlus and EmailAuth linked together give "5,4". ms_session is read without a null
	 * check, so a session must exist.
	 */
	private static String getChannelTypeData()
	{
		StringBuffer sb = new StringBuffer();
		boolean isGuest = true;

		if(TextUtils.isEmpty(ms_session.getChannelID("GooglePlus")) == false)
		{
			sb.append("5");
			isGuest = false;
		}
		
		if(TextUtils.isEmpty(ms_session.getChannelID("Facebook")) == false)
		{
			if ( sb.length() > 0 )
				sb.append(",");
			
			sb.append("1");
			isGuest = false;
		}
		
		if(TextUtils.isEmpty(ms_session.getChannelID("EmailAuth")) == false)
		{
			if ( sb.length() > 0 )
				sb.append(",");
			
			sb.append("4");
			isGuest = false;
		}

		if(isGuest)
		{
			sb.append("100");
		}

		return sb.toString();
	}

	/**
	 * Returns one tracking ID per install: the cached value, else the one stored in private
	 * preferences, else a new random UUID with hyphens removed and upper-cased to 32 hex
	 * characters. A new ID is written with commit, so it is on disk before returning. Needs
	 * ms_context when nothing is cached yet.
	 */
	public static String getTrackingID()
	{
		if (ms_trackingID != null)
		{
			return ms_trackingID;
		}

		SharedPreferences preferences = ms_context.getSharedPreferences("LINEAGE2_PREF", Context.MODE_PRIVATE);
		ms_trackingID = preferences.getString("TID", null);
		boolean isNewTID = TextUtils.isEmpty(ms_trackingID);

		if (isNewTID)
		{
			ms_trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
			preferences.edit().putString("TID", ms_trackingID).commit();
		}

		return ms_trackingID;
	}

	/**
	 * Returns an empty string when there is no context or the package lookup fails.
	 */
	private static String getAppVersion()
	{
		if (ms_context == null)
		{
			return "";
		}

		String version = "";
		try
		{
			PackageInfo packageInfo = ms_context.getApplicationContext().getPackageManager().getPackageInfo(ms_context.getApplicationContext().getPackageName(), 0);
			version = packageInfo.versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Assembles the common log map from the session, the device and the cached IDs; without a
	 * session the map is empty. I_LanguageCD comes from the device locale, not the SDK language,
	 * and I_PlatformADID may still be null if getADID has not finished.
	 */
	public static Map<String, Object> GetCommonLog()
	{
		Map<String, Object> cLog = new HashMap<String, Object>();

		if( ms_session == null )
		{
			return cLog;
		}

		cLog.put("I_PID", ms_session.getPlayerID());
		cLog.put("I_CountryCD", ms_session.getCountryCode());
		cLog.put("I_LanguageCD", Locale.getDefault().toString());
		cLog.put("I_OS", "1");
		cLog.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
		cLog.put("I_DeviceModel", getDeviceModelName());
		cLog.put("I_TimeZone", Util.getTimeZone());
		cLog.put("I_SDKVersion", com.zalvovan.Configuration.getSDKVersion());
		cLog.put("I_ChannelType", getChannelTypeData());
		cLog.put("I_TID", getTrackingID());
		cLog.put("I_JoinedCountryCode", ms_session.getJoinedCountryCode());
		cLog.put("I_Region", ms_session.getRegion());
		cLog.put("I_UDID", Util.getNMDeviceKey());
		cLog.put("I_ConnectIP", ms_session.getIPAddress());
		cLog.put("I_PlatformADID", ms_platformADID);
		// A null world is stored as an empty string so the map never holds null for this key.
		cLog.put("I_World", ms_session.getWorld()==null?new String():ms_session.getWorld());
		cLog.put("I_GameVersion", getAppVersion());
		cLog.put("I_Market", "google");

		return cLog;
	}
	
	/**
	 * Dropped silently when there is no session.
	 */
	public static void SendGameLog(int type, int subType, String desc, HashMap pairs)
	{
		if (ms_session == null) {
			return;
		}

		CommonLog.sendGameLog(type, subType, desc, pairs);
	}
	
	/**
	 * Passes the game's location straight to UIView and echoes that same location back through the
	 * OnShowUIView* callbacks, instead of a UI_VIEW_TYPE_ value.
	 */
	public static void ShowUIView(final int location)
	{
		_RunOnUiThread(new Runnable()
		{
			public void run()
			{
				UIView.show(location, new UIView.UIViewListener()
				{
					@Override
					public void onRewarded()
					{
						OnShowUIViewRewarded(location);
					}

					@Override
					public void onOpened()
					{
						OnShowUIViewOpened(location);
					}

					@Override
					public void onFailed()
					{
						OnShowUIViewFailed(location);
					}

					@Override
					public void onClosed()
					{
						OnShowUIViewClosed(location);
					}
				});
			};
		});	
		
	}
	
	/**
	 * Schedules a local notification under the given key after the given number of seconds. The
	 * SDK's integer result is sent back with the key so the game can match the reply to its
	 * request.
	 */
	public static void SetLocalPushNotification(final int key, final int second, final String message)
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				PushNotificationPayload payload = new PushNotificationPayload();
				payload.setMessage(message);
				int result = LocalPushNotification.INSTANCE.setLocalNotification(ms_context, second, key, payload);
				OnSetLocalPushNotification(key, result);
			}
		});
	}
	
	/**
	 * The outcome is only logged; the game gets no callback.
	 */
	public static void CancelLocalPushNotification(final int localPushId)
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() { 
				if( true == LocalPushNotification.INSTANCE.cancelLocalNotification(ms_context, localPushId) )
				{
					Log.e(TAG, "ZalvovanS.CancelLocalPushNotification, Success to Cancel LocalPush : " + localPushId );
				}
				else
				{
					Log.e(TAG, "ZalvovanS.CancelLocalPushNotification, Failed to Cancel LocalPush : " + localPushId );
				}
			}
		});

	}
	
	public static void CancelAllLocalPushNotifications()
	{
		Log.e(TAG, "ZalvovanS.CancelAllLocalPushNotifications, Call CancelAllLocalPushNotifications");
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() { 
				if( ms_context == null )
				{
					Log.e(TAG, "ZalvovanS.CancelAllLocalPushNotifications, ms_context is null");
					return;
				}

				if( true == LocalPushNotification.INSTANCE.cancelAllLocalNotifications(ms_context) )		
				{
					Log.e(TAG, "ZalvovanS.CancelAllLocalPushNotifications, Success to Cancel All LocalPush");
				}
				else
				{
					Log.e(TAG, "ZalvovanS.CancelAllLocalPushNotifications, Failed to Cancel All LocalPush");
				}
			}
		});
	}

	/**
	 * These Play Games calls run on the caller's thread and need ms_context to be set. Submitting
	 * a score and unlocking an achievement report nothing back to the game.
	 */
	public static void SubmitScoreForGameCenter(String leaderboardID, long score){
		PlayGames.getLeaderboardsClient(ms_context).submitScore(leaderboardID,score);

	}

	public static void UnlockAchievementForGameCenter(String achievementID){
		PlayGames.getAchievementsClient(ms_context).unlock(achievementID);
	}

	/**
	 * On success the leaderboard screen is launched, and its result later reaches
	 * OnActivityResult. On failure the game's channel 2 is connected, which _GetNativeChannel maps
	 * to GooglePlus.
	 */
	public static void ShowLeaderboardViewForGameCenter(){
		PlayGames.getLeaderboardsClient(ms_context)
				.getAllLeaderboardsIntent()
				.addOnCompleteListener(new OnCompleteListener<Intent>() {
					@Override
					public void onComplete(Task<Intent> task)
					{
						if (task.isSuccessful())
						{
							final Intent intent = task.getResult();
							ms_context.startActivityForResult(intent, REQUEST_SHOW_LEADERBOARD);
						}
						else
						{
							Log.d(TAG, "" + task.getException().toString());

							ConnectToChannel(2);//GOOGLEPLUS_CHANNEL_ID
						}
					}
				});
	}

	/**
	 * Works like ShowLeaderboardViewForGameCenter, but its result arrives under
	 * REQUEST_SHOW_ACHIVEMENT.
	 */
	public static void ShowAchievementViewForGameCenter()
	{
		PlayGames.getAchievementsClient(ms_context)
				.getAchievementsIntent()
				.addOnCompleteListener(new OnCompleteListener<Intent>() {
					@Override
					public void onComplete(Task<Intent> task)
					{
						if (task.isSuccessful())
						{
							final Intent intent = task.getResult();
							ms_context.startActivityForResult(intent, REQUEST_SHOW_ACHIVEMENT);
						}
						else
						{
							Log.d(TAG, "" + task.getException().toString());
							ConnectToChannel(2);//GOOGLEPLUS_CHANNEL_ID
						}
					}
				});

	}
	
	
	/**
	 * Logs the tutorial event on the UI thread with a new logger each time.
	 */
	public static void CompleteTutorial()
	{
		_RunOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AppEventsLogger logger = AppEventsLogger.newLogger(ms_context);
				Bundle param = new Bundle();
				logger.logEvent("fb_mobile_tutorial_completion");
				
			}
		});
		
		
	}
	/**
	 * Each fixed-name event method below goes through SendFBEvent, so it does nothing before
	 * CreateSession.
	 */
	public static void RegistrationComplete()
	{
		SendFBEvent("fb_mobile_complete_registration");
	}

	public static void ClassTransferUser()
	{
		SendFBEvent("fb_mobile_class_transfer");
	}

	/**
	 * Only the listed episode and stage pairs send an event, for example (2,3). A pair such as
	 * (2,5) leaves eventName empty, and nothing is sent.
	 */
	public static void EpisodeClear(final int Episode, final int EpisodeClear)
	{
		String eventName="";
		if(Episode==1 && EpisodeClear==5)
			eventName="fb_mobile_episode_1_5_clear";
		else if(Episode==2 && EpisodeClear==3)	
			eventName="fb_mobile_episode_2_3_clear";
		else if(Episode==3 && EpisodeClear==5)	
			eventName="fb_mobile_episode_3_5_clear";
		else if(Episode==4 && EpisodeClear==5)	
			eventName="fb_mobile_episode_4_5_clear";
		else if(Episode==5 && EpisodeClear==5)	
			eventName="fb_mobile_episode_5_5_clear";
		else if(Episode==6 && EpisodeClear==5)	
			eventName="fb_mobile_content_view";
			
			
			
			
		if(eventName=="")
			return;
		else
		{
			SendFBEvent(eventName);
		}

		
	}

	public static void JoinClan()
	{
		SendFBEvent("fb_mobile_achievement_unlocked");
	}

	public static void VisitShop()
	{
		SendFBEvent("fb_mobile_initiated_checkout");
	}

	public static void PeriodicalProductUser()
	{
		SendFBEvent("fb_mobile_periodical_product_user");
	}

	public static void VIPUser()
	{
		SendFBEvent("fb_mobile_vip_user");
	}

	public static void Achievement(String text)
	{
		Bundle param = new Bundle();

		param.putString("idx", text);
		SendFBEvent("fb_mobile_achieve_achievement", param);
	}
	
	/**
	 * Every level sends the level event carrying the level number. Levels 30, 121 and 180 each
	 * send one extra milestone event.
	 */
	public static void LevelUp(int level)
	{
		Bundle param = new Bundle();
		param.putInt("level", level);
		SendFBEvent ("fb_mobile_character_level",param);
		
		if(level==30)
		{
			SendFBEvent ("fb_mobile_level_achieved");
		}else if(level==121)
		{
			SendFBEvent ("fb_mobile_lv121");
		}
		else if(level==180)
		{
			SendFBEvent ("fb_mobile_lv180");
		}
	}

	static void CDNComplete()
	{
		SendFBEvent("event_name_searched");
		
	}


	
	static void BuyGoods1000()
	{
		SendFBEvent("event_name_added_to_wishlist"); 
	}
	
	static void BuyGoodsChall001()
	{
		SendFBEvent("pack_chall_001");
	}
	
	static void BuyGoodsEvent001()
	{
		SendFBEvent("pack_event_001");
	}

	/**
	 * Checks the post-notification app op through reflection on AppOpsManager. Returns true only
	 * when the mode is MODE_ALLOWED, and false when there is no context or any of the caught
	 * reflection errors occurs.
	 */
	public static boolean IsEnablePushNotification()
	{
		Log.e(TAG, "ZalvovanS.IsEnablePushNotification");
		if(null == ms_context)
		{
			Log.e(TAG, "ZalvovanS.IsEnablePushNotification, fail context is null");
			return false;
		}

		AppOpsManager appOpsManager = (AppOpsManager)ms_context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo applicationInfo = ms_context.getApplicationInfo();
		Object[] param = new Object[]{applicationInfo.uid, ms_context.getApplicationContext().getPackageName()};

		try
		{
			Class appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
			Field opPostNotification = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

			// The op field is static, so the argument to get is ignored. The uid and package name
			// from param fill the other two parameters.
			Integer ret = (Integer)checkOpNoThrowMethod.invoke(appOpsManager, opPostNotification.get(Integer.class), param[0], param[1]);

			return ret.intValue() == AppOpsManager.MODE_ALLOWED;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True when the device has at least one account of type com.google; false when there is no
	 * context.
	 */
	public static boolean IsLinkGoogleAccount()
	{
		Log.e(TAG, "ZalvovanS.IsLinkGoogleAccount");
		if(null == ms_context)
		{
			Log.e(TAG, "ZalvovanS.IsLinkGoogleAccount, fail context is null");
			return false;
		}

		AccountManager accountManager = AccountManager.get(ms_context);
		Account[] accounts = accountManager.getAccountsByType("com.google");


		if (0 == accounts.length)
		{
			return false;
		}

		return true;
	}
	
	public static void ClassTransferFirstUpgrate(String text)
	{
		Bundle param = new Bundle();
		param.putString("idx", text);
		SendFBEvent("ClassTransferFirstUpgrate",param);
		
	}
	public static void ClassTransferSecondUpgrate(String text)
	{
		Bundle param = new Bundle();
		param.putString("idx", text);
		SendFBEvent("ClassTransferSecondUpgrate",param);
	}
	
	
	public static void Login(String text)
	{
		Bundle param = new Bundle();
		param.putString("idx", text);
		SendFBEvent("Login",param);
	}
	
	public static void GuildCheckIn(String text)
	{
		Bundle param = new Bundle();
		param.putString("idx", text);
		SendFBEvent("GuildCheckIn",param);
	}
	
	/**
	 * Every Facebook event goes through here. The event name is logged at once, but the event
	 * itself is sent on the UI thread, so nothing is sent before CreateSession.
	 */
	static void SendFBEvent(String eventName)
	{
		SendFBEvent(eventName, null);
	}
	
	static void SendFBEvent(final String eventName, final Bundle param)
	{

		Log.i(TAG,"Facebook Send Event : "+eventName);
		_RunOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				AppEventsLogger logger = AppEventsLogger.newLogger(ms_context);
				if( param != null ) {
					logger.logEvent(eventName, param);
				}
				else {
					logger.logEvent(eventName);
				}
			}
		});
	}


	/**
	 * Returns the mask built by OnDetectNotify; it is 0 until an update level has been reported.
	 */
	public static int GetDetectNotifyCode()
	{

		return ms_detectNotifyCode;
	}

	/**
	 * Returns the total PSS, in megabytes, of the first running process whose name contains the
	 * package; for example, 307200 kB gives 300. Returns 0 when there is no context or no matching
	 * process.
	 */
	public static int GetMemoryInfo()
	{
		if (ms_context == null)
		{
			return 0;
		}

		ActivityManager _SystemService = (ActivityManager) ms_context.getSystemService(Activity.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> rapis = _SystemService.getRunningAppProcesses();

		for( RunningAppProcessInfo rapi : rapis )
		{
			if (rapi.processName.contains("com.zalvovan.lin2ws") == true ||
					rapi.processName.contains("com.zalvovan.lin2ws") == true)
			{
				// Only one pid is passed, so the array holds at most that process's entry.
				Debug.MemoryInfo[] dmis = _SystemService.getProcessMemoryInfo(new int[] { rapi.pid });

				if(dmis.length > 0)
				{
					return dmis[0].getTotalPss() / 1024;
				}
			}
		}

		return 0;
	}


	/**
	 * Does nothing without a session. Otherwise it clears the session and shows the terms of
	 * service again, which is how _SignIn's reset case brings the player back to the start.
	 */
	public static void ResetSession(){
		if( ms_session != null) {
			Log.e(TAG, "## AccountDelete ResetSession");
			ms_session.resetSession();

			ShowTermsOfServiceView();
		}

	}

	/**
	 * Asks for the code registered for this player. Success sends 0 and the code, result 524289
	 * sends -1 with a freshly generated code, and other failures send the raw result code with
	 * whatever code came back.
	 */
	public static void RequestRegisteredCode()
	{
		Log.e(TAG, "[TestLog_JA1] ZalvovanS.RequestRegisteredCode()");
		_RunOnUiThread(new Runnable() {

			@Override
			public void run() {
				JA1.requestRegisteredCode(new JA1.OnGetCodeListener() {
					@Override
					public void onGetCode(Result result, String code) {
						if (result.isSuccess()) {
							Log.e(TAG, "[TestLog_JA1] ZalvovanS.onGetCode() success : "+code);
							OnGetRegisteredCode(0,code);
						} else {
							if (result.getCode() == 524289) {
								String generateCode = JA1.generateCode();
								OnGetRegisteredCode(-1,generateCode);
								Log.e(TAG, "[TestLog_JA1] ZalvovanS.onGetCode() duplicate. generateCode:"+generateCode);
							} else {
								Log.e(TAG, "[TestLog_JA1] ZalvovanS.onGetCode() failed");
								OnGetRegisteredCode(result.getCode(),code);
							}
						}


					}
				});
			}
		});

	}
	/**
	 * The password is checked locally first, and any local failure reports -99 regardless of
	 * checkValidation's finer code. If the server returns result 524296, a newly generated code
	 * goes to OnReRegisterCode so the game can retry.
	 */
	public static void RegisterCode(String code, String password)
	{
		Log.e(TAG, "[TestLog_JA1] ZalvovanS.RegisterCode() code : "+code);
		final String passwrodFinal = password;
		final String codeFinal = code;
		_RunOnUiThread(new Runnable() {

			@Override
			public void run() {
				int errorCode = checkValidation(passwrodFinal);
				if(errorCode == 0){
					Log.e(TAG, "[TestLog_JA1] ZalvovanS.RegisterCode() success checkPassword.");
					JA1.registCode(passwrodFinal, codeFinal, new JA1.OnSetCodeListener() {
						@Override
						public void onSetCode(Result result) {
							if (result.isSuccess()) {
								Log.e(TAG, "[TestLog_JA1] ZalvovanS.onSetCode() success.");
								OnRegisterCodeResult(0);
							} else {
								if (result.getCode() == 524296) {
									String generateCode = JA1.generateCode();
									OnReRegisterCode(generateCode);
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onSetCode() duplicate. generateCode : "+generateCode);
								} else {
									OnRegisterCodeResult(result.getCode());
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onSetCode() failed.");
								}
							}

						}
					});
				} else {
					Log.e(TAG, "[TestLog_JA1] ZalvovanS.RegisterCode() failed checkPassword. errorCode : "+Integer.toString(errorCode));
					OnRegisterCodeFailed(-99);
				}
			}
		});

	}
	/**
	 * Local password rule, checked in order: empty gives -99, under 10 characters gives -1, over
	 * 14 gives -2, any non-alphanumeric character gives -3, and anything else gives 0. For
	 * example, "abc123" gives -1 and "abcdefghij!" gives -3.
	 */
	private static int checkValidation(String password) {
		if(TextUtils.isEmpty(password))
		{
			return -99;
		}
		if (10 > password.length()) {
			return -1;
		} else if (14 < password.length()) {
			return -2;
		} else if (!Pattern.matches("[a-zA-Z0-9]*", password)) {
			return -3;
		}
		return 0;
	}
	/**
	 * Uses the same local check as RegisterCode and reports a failed check through
	 * OnRegisterCodeFailed(-99). Server results 524289 to 524292 map to -1 to -4, and other codes
	 * pass through unchanged.
	 */
	public static void VerifyCode(String code, String password)
	{
		Log.e(TAG, "[TestLog_JA1] ZalvovanS.VerifyCode() code : "+code);
		final String codeFinal = code;
		final String passwordFinal = password;

		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				int errorCode =checkValidation(passwordFinal);
				if(errorCode == 0){
					Log.e(TAG, "[TestLog_JA1] ZalvovanS.VerifyCode() success checkPassword");
					JA1.verifyCode(codeFinal, passwordFinal, new JA1.OnVerifyListener() {
						@Override
						public void onVerify(Result result, JSONObject jsonObject) {
							if (result.isSuccess()) {
								String playerId = "";
								try {
									// The success payload must hold playerID, seq and region. If
									// any is missing, the JSONException is printed and the game
									// gets neither success nor failure. seq is passed as the
									// second argument of OnVerifySuccess.
									playerId = jsonObject.getString("playerID");
									long seq = jsonObject.getLong("seq");
									String region = jsonObject.getString("region");
									OnVerifySuccess(playerId,seq);
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onVerify() success. playerId : "+playerId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								if (result.getCode() == 524289) {
									OnVerifyFailed(-1);
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onVerify() failed. NOT_FOUND_CODE ");
								} else if(result.getCode() == 524290) {
									OnVerifyFailed(-2);
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onVerify() failed. INVALID_CODE_PARAM ");
								} else if(result.getCode() == 524291) {
									OnVerifyFailed(-3);
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onVerify() failed. INVALID_CODE_LENGTH ");
								} else if(result.getCode() == 524292) {
									OnVerifyFailed(-4);
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onVerify() failed. INVALID_CODE_UNUSABLE_CHAR ");
								} else {
									OnVerifyFailed(result.getCode());
									Log.e(TAG, "[TestLog_JA1] ZalvovanS.onVerify() failed. ");
								}
							}
						}
					});

				} else {
					Log.e(TAG, "[TestLog_JA1] ZalvovanS.VerifyCode() failed checkPassword. errorCode : "+Integer.toString(errorCode));
					OnRegisterCodeFailed(-99);
				}
			}
		});


	}
	/**
	 * Declared as an instance method, unlike the rest, so a caller needs a ZalvovanS object. On
	 * success it reports true and then starts a new sign-in.
	 */
	public void LoadPlayerID(int code, String playerID, long seq)
	{
		Log.e(TAG, "[TestLog_JA1] ZalvovanS.LoadPlayerID(). playerId : "+playerID);
		final int codeFinal = code;
		final String playerIDFinal = playerID;
		final long seqFianl = seq;
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				JA1.loadPlayerID(codeFinal, playerIDFinal, seqFianl, new JA1.OnLoadListener() {
					@Override
					public void onLoad(Result result) {
						if (result.isSuccess()) {
							OnLoadPlayerIDResult(true);
							SignIn();
							Log.e(TAG, "[TestLog_JA1] ZalvovanS.LoadPlayerID(). success");
						} else {
							OnLoadPlayerIDResult(false);
							Log.e(TAG, "[TestLog_JA1] ZalvovanS.LoadPlayerID(). failed");
						}
					}
				});
			}
		});
	}

	/**
	 * Kept in a static field so the registered listener stays referenced for the life of the
	 * class.
	 */
	private static CommonLog.CommonLogEventListener commonLogEventListener;

	/**
	 * Installed by CreateSession. Each update from CommonLog fetches the elements again and sends
	 * them to the game.
	 */
	private static void setCommonLogEventListener() {
		commonLogEventListener = new CommonLog.CommonLogEventListener() {
			@Override
			public void onUpdated() {
				Log.d(TAG, "[JW] CommonLogEventListener onUpdated ");
				getElements();
			}
		};
		CommonLog.setCommonLogEventListener(commonLogEventListener);
	}

	/**
	 * Used by the update listener. _SignIn fetches the elements separately so it can attach them
	 * to the sign-in result.
	 */
	private static void getElements() {
		CommonLog.getElements(new CommonLog.ElementListener() {
			@Override
			public void onGetElements(String elements) {
				Log.d(TAG, "[JW] ElementListener getElements: " + elements);
				OnCommonLogUpdated(elements);
			}
		});
	}
}
