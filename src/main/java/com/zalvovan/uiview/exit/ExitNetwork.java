/*
 * Fetches the exit view's data and images over HTTP. requestExitViewInfo builds a GET URL with the
 * game, version, market and player in the query string and passes the response to the caller's
 * listener. getBitmap downloads an image, stores it in the app's files directory under the URL's
 * last path segment (the name ExitDialog looks for), then reports 0 with the bitmap or -1 with
 * null.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ExitNetwork {
	private final static String TAG = ExitNetwork.class.getName();
	
	public interface GetBitmapListener {
	    public void onGet(int code, Bitmap bitmap);
	}
	
	public static void requestExitViewInfo(Context context, String url, String playerID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener){
		Log.d(TAG, "Request popupInfo");
		// The values are appended as they are, so the server receives the game code, app version,
		// market, player ID and a fixed platform tag as query parameters.
		StringBuffer requestURL = new StringBuffer();
		requestURL.append(url);
		
		requestURL.append("?gameCode=");
		requestURL.append(Configuration.getGameCode());
		requestURL.append("&version=");
		requestURL.append(Utils.getAppVersion(context));
		requestURL.append("&market=");
		requestURL.append(Configuration.getMarket());
		requestURL.append("&userId=");
		requestURL.append(playerID);
		requestURL.append("&platform=NMP");
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(requestURL.toString(), "GET");
		
		// The map is empty because every parameter is already in the query string.
		HashMap<String, String> params = new HashMap<String, String>();
		httpAsyncTask.execute(params, httpAsyncTaskListener);
	}
	
	public static void getBitmap(final Context context, String url, final GetBitmapListener getBitmapListener) {
	    requestBitmap(context, url, getBitmapListener);
	}
	
	private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
	    HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
	    
	    httpAsyncTask.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result result, Bitmap bm) {
                // The file is written before the listener runs, so a caller can rely on it
                // existing. A failed write is only printed, and the listener still receives 0.
                if(result.isSuccess()) {
                    int index = url.lastIndexOf("/");
                    String filename = url.substring(index+1);
                    saveBitmapToFile(context, filename, bm);
                    
                    getBitmapListener.onGet(0, bm);
                } else {
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
	}
	
	private static void saveBitmapToFile(Context context, String fileName, Bitmap bitmap) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            OutputStream outputStream = new FileOutputStream(file);
            // Always written as JPEG at full quality, whatever extension the URL's file name
            // carries, so any transparency in the image is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
