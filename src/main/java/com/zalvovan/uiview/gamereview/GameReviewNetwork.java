/*
 * Talks to the review server: a GET for a player's review info, with the game and market taken
 * from Configuration, and a background-image fetch handed to ExitNetwork.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalvovan.Configuration;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.exit.ExitNetwork;

import java.util.HashMap;
import java.util.Map;

/** The review server: the review info for a player, and its background image. */
public class GameReviewNetwork {
    public interface GetBitmapListener {
        void onGet(int code, Bitmap bitmap);
    }

    /**
     * Sends gameCode, playerId, market and sdkVersion as parameters and the game token as a
     * header; the listener is given to the task as is.
     */
    public static void requestGoodReview(String url, String playerID, String gameToken, String sdkVersion,
                                         HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("playerId", playerID);
        params.put("market", Configuration.getMarket());
        params.put("sdkVersion", sdkVersion);
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("gameToken", gameToken);
        task.execute(params, listener);
    }

    public static void getBitmap(Context context, String url, final GetBitmapListener listener) {
        // The method reference forwards ExitNetwork's code and bitmap to this listener.
        ExitNetwork.getBitmap(context, url, listener::onGet);
    }
}
