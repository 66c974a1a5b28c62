/*
 * Forwards game milestones, purchases and ad outcomes to the Singular analytics SDK as named JSON
 * events. Initialize must run first with an Activity as the context. It stores that context, then
 * on the UI thread builds the SDK config with the launch intent for link resolution, starts the
 * SDK and reports an app-open event. Each Send method builds a JSON object holding user_id plus
 * any extra fields and hands it to sendEvent, which posts the SDK call onto the stored Activity's
 * UI thread. Until a context is stored, events are logged but never reach the SDK.
 */
package com.zalvovan.lin2ws;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Singuler {

    /**
     * Numeric levels matching the android.util.Log priorities; only LOG_LEVEL_INFO is passed to
     * the SDK config.
     */
    public static int LOG_LEVEL_DEBUG = 3;
    public static int LOG_LEVEL_ERROR = 6;
    public static int LOG_LEVEL_INFO = 4;

    private static String TAG = "SINGULAR";

    /**
     * Set only by Initialize and read by every event call; it is cast to Activity both for the
     * launch intent and for runOnUiThread, so any other Context type makes those casts throw
     * ClassCastException.
     */
    private static Context appContext;

    /**
     * The context is stored synchronously, but the SDK setup runs through runOnMainThread, so when
     * called off the UI thread the final "done" log can print before init has actually run.
     */
    public static void Initialize(Context context, final String apiKey, final String apiSecret) {
        // Returning here leaves appContext unset, so every later event is dropped in
        // runOnMainThread.
        if(context == null) {
            Log.e(TAG, "Singular Initialize falied. Context as param is null.");
            return;
        }
        appContext = context;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SingularConfig config = new SingularConfig(apiKey, apiSecret);
                // The Activity's launch intent lets the SDK resolve an attribution link; once
                // resolved, the handler passes the link parameters to processDeeplink.
                config.withSingularLink(((Activity)appContext).getIntent(), new SingularLinkHandler() {
                    @Override
                    public void onResolved(SingularLinkParams singularLinkParams) {
                        processDeeplink(singularLinkParams);
                    }
                });
                config.withLoggingEnabled();
                config.withLogLevel(LOG_LEVEL_INFO);

                Singular.init(appContext, config);

                // Immediately after init, an app_open_event is sent directly (not via sendEvent)
                // with the API key under appGuid.
                JSONObject object = new JSONObject();
                try {
                    object.put("appGuid", apiKey);
                    Singular.eventJSON("app_open_event", object);
                } catch (JSONException e) {
                    Log.e(TAG, "exception happened. : " + e.toString());
                }
            }
        });
        Log.i(TAG, "Initialization's done.");
    }

    public static void processDeeplink(SingularLinkParams params) {
        String deeplink = params.getDeeplink();
        String passthrough = params.getPassthrough();
        boolean isDeferred = params.isDeferred();
        Log.i(TAG, "processDeeplink");
    }

    public static void SendLogin(String userID) {
        sendEvent(userID, "Check_in");
    }

    public static void SendTutorialComplete(String userID) {
        sendEvent(userID, "tutorial_complete");
    }

    /**
     * Always sends character_level with the level, then also a milestone event named lvN when the
     * level equals a fixed threshold; e.g. level 60 sends character_level then lv60, while level
     * 61 sends only character_level.
     */
    public static void SendLevelUp(String userID, int level) {
        try {
            JSONObject object = createUserObject(userID);
            object.put("level", level);

            sendEvent("character_level", object);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }

        // Matches exact values only, so a jump past a threshold (29 straight to 31) never emits
        // lv30.
        if (level == 30) {
            sendEvent(userID, "lv30");
        } else if (level == 60) {
            sendEvent(userID, "lv60");
        }  else if (level == 100) {
            sendEvent(userID, "lv100");
        } else if (level == 121) {
            sendEvent(userID, "lv121");
        } else if (level == 180) {
            sendEvent(userID, "lv180");
        } else if (level == 200) {
            sendEvent(userID, "lv200");
        } else if (level == 220) {
            sendEvent(userID, "lv220");
        } else if (level == 240) {
            sendEvent(userID, "lv240");
        } else if (level == 260) {
            sendEvent(userID, "lv260");
        } else if (level == 300) {
            sendEvent(userID, "lv300");
        } else if (level == 320) {
            sendEvent(userID, "lv320");
        }

    }

    public static void SendClassTransferUser(String userID) {
        sendEvent(userID, "class_transfer");
    }

    public static void SendClassTransferFirstUpgrade(String userID) {
        sendEvent(userID, "1st_job");
    }

    public static void SendClassTransferSecondUpgrade(String userID) {
        sendEvent(userID, "2nd_job");
    }

    public static void SendRegistrationComplete(String userID) {
        sendEvent(userID, "registration_complete");
    }

    public static void SendAchievement(String userID, String idx) {
        try {
            JSONObject object = createUserObject(userID);
            object.put("idx", idx);
            sendEvent("achieve_achievement", object);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
    }

    /**
     * Only six episode/stage pairs map to an event name; e.g. episode 2 stage 3 yields
     * episode_2_3_clear, but episode 2 stage 5 matches nothing.
     */
    public static void SendEpisodeClear(String userID, int episode, int stage) {
        String event = "";
        if (episode == 1 && stage == 5) {
            event = "episode_1_5_clear";
        } else if (episode == 2 && stage == 3) {
            event = "episode_2_3_clear";
        } else if (episode == 3 && stage == 5) {
            event = "episode_3_5_clear";
        } else if (episode == 4 && stage == 5) {
            event = "episode_4_5_clear";
        } else if (episode == 5 && stage == 5) {
            event = "episode_5_5_clear";
        } else if (episode == 6 && stage == 5) {
            event = "episode_6_5_clear";
        }
        // With no matching pair the name keeps its initial literal and no event is sent.
        if (event == "") return;

        sendEvent(userID, event);
    }

    public static void SendBuyGoodsEvent001(String userID) {
        sendEvent(userID, "pack_event_001");
    }

    public static void SendBuyGoodsChall001(String userID) {
        sendEvent(userID, "pack_chall_001");
    }

    /**
     * Revenue goes under the key price as a JSON number, alongside product, currency and order id,
     * all in one purchase event regardless of product.
     */
    public static void SendPurchaseEvent(
            String userID, String productID, double revenue, String currencyCode, String orderID)
    {
        try {
            JSONObject obj = createUserObject(userID);
            obj.put("product_id", productID);
            obj.put("price", revenue);
            obj.put("currency_code", currencyCode);
            obj.put("order_id", orderID);
            sendEvent("purchase", obj);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
    }

    public static void SendJoinClan(String userID) {
        sendEvent(userID, "achievement");
    }

    public static void SendVIPUser(String userID) {
        sendEvent(userID, "vip_user");
    }

    public static void SendPeriodicalProductUser(String userID) {
        sendEvent(userID, "periodical_product_user");
    }

    public static void SendGuildCheckIn(String userID) {
        sendEvent(userID, "Guild_check_in");
    }

    public static void SendVisitShop(String userID) {
        sendEvent(userID, "checkout_initiated");
    }

    public static void SendBuyGoods1000(String userID) {
        sendEvent(userID, "add_to_wishlist");
    }

    public static void SendCdnComplete(String userID) {
        sendEvent(userID, "cdn_complete");
    }

    /**
     * The ad network name is used as the event name itself, so each network reports under its own
     * event, carrying level, placement and error details.
     */
    public static void SendADTrackingEventListener(
            final String userId,
            final String ad_networkName,
            final int level,
            final String placement_name,
            final String error_code,
            final String error_description) {

        try {
            JSONObject obj = createUserObject(userId);
            obj.put("level", level);
            obj.put("placement_name", placement_name);
            obj.put("error_code", error_code);
            obj.put("error_description", error_description);
            sendEvent(ad_networkName, obj);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }

    }

    /**
     * Reward fields use keys ending in 1 (reward_name1, reward_amount1), and the event is always
     * ad_reward.
     */
    public static void SendADTrackingReward(
            final String userId,
            final int level,
            final String placement_name,
            final String reward_name,
            final int reward_amount){
        try {
            JSONObject obj = createUserObject(userId);
            obj.put("level", level);
            obj.put("placement_name", placement_name);
            obj.put("reward_name1", reward_name);
            obj.put("reward_amount1", reward_amount);
            sendEvent("ad_reward", obj);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
    }

    public static void SendADTrackingView(
            final String userId,
            final int level,
            final String placement_name){
        try {
            JSONObject obj = createUserObject(userId);
            obj.put("level", level);
            obj.put("placement_name", placement_name);
            sendEvent("ad_view", obj);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
    }


    /* 나머지 */
    private static void runOnMainThread(Runnable runnable){
        // With no stored context the runnable is discarded rather than run. Otherwise
        // runOnUiThread runs it at once when already on the UI thread, or posts it to that thread.
        if(appContext == null) return;
        ((Activity)appContext).runOnUiThread(runnable);
    }

    /**
     * Shorthand for events whose only payload is the user id.
     */
    static void sendEvent(final String userID, final String eventName){
        sendEvent(eventName, createUserObject(userID));
    }

    /**
     * The log line is written before runOnMainThread checks the context, so it appears even when
     * the event is dropped. The parameters are final so the anonymous runnable can capture them.
     */
    static void sendEvent(final String eventName, final JSONObject params){
        Log.i(TAG, "### Singular Send Event : " + eventName);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Singular.eventJSON(eventName, params);
            }
        });
    }

    /**
     * A put failure is logged and the object is still returned, so callers always get a
     * JSONObject. With org.json, a null userID leaves user_id absent rather than throwing.
     */
    static JSONObject createUserObject(String userID){
        JSONObject jsonParam = new JSONObject();
        try
        {
            jsonParam.put("user_id", userID);
        }
        catch( JSONException e)
        {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
        return jsonParam;
    }
}
