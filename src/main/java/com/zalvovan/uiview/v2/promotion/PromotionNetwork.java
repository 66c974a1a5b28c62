/*
 * Builds promotion HTTP requests and sends them through HttpAsyncTask, which reports results to
 * the caller's listener. appClick sends an attribution GET built from an AttributionData holder.
 * requestPromotionViewInfo fetches popup data in one of two ways: a GET with query parameters, or
 * a POST with a JSON body that also carries the display location and the exposure history.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionNetwork {

    private static final String TAG = PromotionNetwork.class.getName();

    private static String APP_CLICK = "/ver1/app/click";

    /**
     * Plain field holder filled by the caller; appClick reads every field and writes any null
     * field as the text "null".
     */
    static public class AttributionData {
        public String gameCode;
        public String channelUserId;
        public int adKey;
        public String deviceKey;
        public String platformAdId;
    }

    /**
     * Values are appended without URL encoding, so they must already be valid in a query string;
     * channelUserId is sent twice, as channelUserId and as userId.
     */
    public static void appClick(String url, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        buffer.append(APP_CLICK);
        buffer.append("?targetGameCode=");
        buffer.append(data.gameCode);
        buffer.append("&adKey=");
        buffer.append(data.adKey);
        buffer.append("&deviceKey=");
        buffer.append(data.deviceKey);
        buffer.append("&platformAdId=");
        buffer.append(data.platformAdId);
        buffer.append("&channelUserId=");
        buffer.append(data.channelUserId);
        buffer.append("&userId=");
        buffer.append(data.channelUserId);
        HttpAsyncTask nmConnector = new HttpAsyncTask(buffer.toString(), "GET");
        nmConnector.execute(listener);
        Log.v(TAG, "appClick");
    }


    /**
     * 프로모션 데이터 받기
     *
     * @param promotionUrl
     * @param playerID
     */
    public static void requestPromotionViewInfo(Context context, String promotionUrl, String playerID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request popupInfo");

        // "?" is appended directly after promotionUrl, so the url is expected to carry no query of
        // its own; platform is fixed to NMP.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(promotionUrl);
        stringBuffer.append("?gameCode=");
        stringBuffer.append(Configuration.getGameCode());
        stringBuffer.append("&version=");
        stringBuffer.append(Utils.getAppVersion(context));
        stringBuffer.append("&market=");
        stringBuffer.append(Configuration.getMarket());
        stringBuffer.append("&userId=");
        stringBuffer.append(playerID);
        stringBuffer.append("&platform=NMP");
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(stringBuffer.toString(), "GET");
        HashMap<String, String> hashMap = new HashMap<>();
        // An empty map is passed as the first execute argument, alongside the listener.
        httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
    }

    /**
     * Unlike the GET overload, this one sends the parameters as a JSON body and adds location,
     * with openHistory under the "exposureData" key.
     */
    public static void requestPromotionViewInfo(Context context, String promotionUrl, String playerID, int location, JSONArray openHistory, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request popupInfo : " + location);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(promotionUrl, "POST");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameCode", Configuration.getGameCode());
            jsonObject.put("version", Utils.getAppVersion(context));
            jsonObject.put("market", Configuration.getMarket());
            jsonObject.put("userId", playerID);
            jsonObject.put("platform", "NMP");
            jsonObject.put("location", location);
            jsonObject.put("exposureData", openHistory);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both headers are added before execute: one declares the body as JSON and the other asks
        // for a JSON reply.
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");

        httpAsyncTask.execute(jsonObject, httpAsyncTaskListener);
    }
}
