package com.zalvovan.lin2ws;

import com.epicgames.ue4.GameActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.push.FcmListenerService;

import java.net.URLDecoder;

public class FCMLineageSIntentService extends FcmListenerService {
	private static final String TAG = "GCMLineageSIntentService";

	/**
	 * Falls back to the raw input if decoding fails for any reason, including malformed percent
	 * escapes. This method is never called in this class.
	 */
	private String decodeString(String str) {
	    String strReturn = str;
	    try {
	    	strReturn = URLDecoder.decode(str, "UTF-8");
	    } catch(Exception ex) {
	    }
	    return strReturn;
	}
	
	// Notifications are only handled by the push service while the game is not running
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {		
		// A push is passed to the base listener only while GameActivity.AppRunned is false.
		// Messages that arrive while it is true are dropped without being shown.
		if( true != GameActivity.AppRunned) {
			super.onMessageReceived(remoteMessage);
		}
	}
}
