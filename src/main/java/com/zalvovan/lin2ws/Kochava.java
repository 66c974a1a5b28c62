/*
 * Reports analytics events to the Kochava Tracker through static calls. Initialize saves the
 * Context in a shared static and, on the UI thread, configures the tracker and sends an app open
 * event. Every other sender builds a JSON payload, usually a user_id from CommonParams, and posts
 * Tracker.sendEvent through _RunOnUiThread. Initialize must run first with an Activity: until
 * ms_context is set, _RunOnUiThread drops each runnable, so earlier events are lost without error.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.kochava.base.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class Kochava {

    /**
     * Written only by Initialize; while it is null, every event posted here is skipped.
     */
    static private Context ms_context = null;
	static private String TAG = "KOCHAVA";
	
	/**
	 * The cast means the saved Context must be an Activity, or a ClassCastException is thrown on
	 * the first post. runOnUiThread runs r at once when already on the UI thread and queues it
	 * otherwise.
	 */
	static private void _RunOnUiThread(Runnable r) {
		if (ms_context != null) {
			Activity activity = (Activity)ms_context;
			activity.runOnUiThread(r);
		}
	}
	
	public static void Initialize(Context context, final String kochavaAppGuid)
    {
        if (context == null) {
			Log.e(TAG, "Kochava Initialize falied. Context as param is null.");
			return;
		}
		
		// Saved before posting so that the runnable below, which reads ms_context, and all later
		// sends can see it.
		ms_context = context;
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				Tracker.configure(new Tracker.Configuration(ms_context)
                		.setAppGuid(kochavaAppGuid)
					.setLogLevel(3)
                );
				
				JSONObject valuePayload = new JSONObject();
	            try {
	                valuePayload.put("appGuid", kochavaAppGuid);
	                valuePayload.put("value", "app_openevent");

	                Tracker.sendEvent("app_open_event", valuePayload.toString());
	                Log.i(TAG, "etelpmoc_lairotut");
	            } catch (JSONException e) {
	                Log.e(TAG, "exception happened. : " + e.toString());
	            }
			}
		});
		// Logged right after posting, so when called from a background thread this can appear
		// before the tracker is configured.
		Log.i(TAG, "Initialization's done.");
    }

	/**
	 * Builds its payload inside the runnable instead of through CommonParams, using the same
	 * user_id key plus a value entry.
	 */
	public static void SendCdnComplete(final String pid) {
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject valuePayload = new JSONObject();
				try {
					valuePayload.put("user_id", pid);
					valuePayload.put("value", "cdn_complete");
					Tracker.sendEvent("cdn_complete", valuePayload.toString());
					Log.i(TAG, "etelpmoc_ndc");
				}catch(JSONException e) {
					Log.e(TAG, "exception happened. : " + e.toString());
				}
			}
		});
	}

	public static void SendTutorialComplete(final String pid) {
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject valuePayload = new JSONObject();
				try {
					valuePayload.put("user_id", pid);
					valuePayload.put("value", "tutorial_complete");
					Tracker.sendEvent("tutorialcomplete", valuePayload.toString());
					Log.i(TAG, "etelpmoc_lairotut");
				}catch(JSONException e) {
					Log.e(TAG, "exception happened. : " + e.toString());
				}
			}
		});
	}

	public static void SendRegistrationComplete(final String pid) {
		SendEvent(pid, "RegistrationComplete");
	}

	public static void SendClassTransferUser(final String pid) {
		SendEvent(pid, "class_transfer");
	}

	/**
	 * Only six main/sub pairs map to events. For example, main 3 with sub 10 gives
	 * episode_3_10_clear, while main 3 with sub 9 leaves eventName empty and nothing is sent.
	 */
	public static void SendEpisodeClear(final String pid, final int main, final int sub) {
		String eventName = "";

		if(main == 1 && sub == 8)
			eventName = "episode_1_8_clear";
		else if(main == 2 && sub == 7)
			eventName = "episode_2_7_clear";
		else if(main == 3 && sub == 10)
			eventName = "episode_3_10_clear";
		else if(main == 4 && sub == 10)
			eventName = "episode_4_10_clear";
		else if(main == 5 && sub == 10)
			eventName = "episode_5_10_clear";
		else if(main == 6 && sub == 10)
			eventName = "episode_6_10_clear";

		// eventName still refers to the initial "" literal unless a branch assigned another
		// literal, so this reference comparison skips unmatched pairs.
		if(eventName != "")
			SendEvent(pid, eventName);
	}

	public static void SendJoinClan(final String pid) {
		SendEvent(pid, "achievement");
	}

	public static void SendVisitShop(final String pid) {
		SendEvent(pid, "checkoutstart");
	}

	public static void SendPeriodicalProductUser(final String pid) {
		SendEvent(pid, "periodical_product_user");
	}

	public static void SendVIPUser(final String pid) {
		SendEvent(pid, "vip_user");
	}
	
	public static void SendAchievement(final String pid, final String achievementId)
	{
        try {
            final JSONObject valuePayload = CommonParams(pid);
            valuePayload.put("idx", achievementId);

            SendEventWithParams("achieve_achievement", valuePayload);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
	}

    /**
     * Always sends character_level with the level, then adds a milestone event for the listed
     * levels only. Level 60 sends character_level and lv60; level 61 sends character_level alone.
     */
    public static void SendLevelUp(final String pid, final int level)
    {
        try {
            final JSONObject valuePayload = CommonParams(pid);
            valuePayload.put("level", level);

            SendEventWithParams("character_level", valuePayload);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }

        if(level == 30){ SendEvent(pid, "lv30"); }
		else if(level == 60){ SendEvent(pid, "lv60"); }
        else if(level == 100){ SendEvent(pid, "lv100"); }
		else if(level == 121){ SendEvent(pid, "lv121"); }
		else if(level == 180){ SendEvent(pid, "lv180"); }
		else if(level == 200){ SendEvent(pid, "lv200"); }
		else if(level == 220){ SendEvent(pid, "lv220"); }
		else if(level == 240){ SendEvent(pid, "lv240"); }
		else if(level == 260){ SendEvent(pid, "lv260"); }
		else if(level == 300){ SendEvent(pid, "lv300"); }
		else if(level == 320){ SendEvent(pid, "lv320"); }
    }

    public static void ClassTransferFirstUpgrate(final String pid)
	{
			SendEvent(pid, "1st_job");
	}

    public static void ClassTransferSecondUpgrate(final String pid)
    {
			SendEvent(pid, "2nd_job");
    }

    public static void Login(final String pid)
    {
        SendEvent(pid, "Check_in");
    }


	public static void GuildCheckIn(final String pid)
    {
        SendEvent(pid, "Guild_check_in");
    }
	static void SendEvent(final String pid, final String eventName) {
        SendEventWithParams(eventName, CommonParams(pid));
	}
	
	/**
	 * The event name is logged on the calling thread even when ms_context is null and nothing will
	 * be sent. params is serialized only when the runnable runs.
	 */
	static void SendEventWithParams(final String eventName, final JSONObject params) {
		
		Log.i(TAG, "### Kochava Send Event : " + eventName);
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				Tracker.sendEvent(eventName, params.toString());
                Log.i(TAG, "etelpmoc_lairotut");
			}
		});
	}
	
    /**
     * Returns the object even if put fails, so callers never get null. With a null pid, org.json's
     * put removes the key, which leaves an empty payload.
     */
    static JSONObject CommonParams(final String pid)
    {
        JSONObject valuePayload = new JSONObject();
        try {
            valuePayload.put("user_id", pid);
        } catch(JSONException e) {
    		Log.e(TAG, "exception happened. : " + e.toString());
        }
        
        return valuePayload;
    }
}
