/*
 * Uploads one picked image for a support page and answers the page in JavaScript. The page's
 * bridge call opens the system picker. The Uri handed to executeUpload is checked by name and
 * size, Base64-encoded into a JSON body and posted with the game token. Every outcome ends in
 * callJSCallback, which reaches the page only while the dialog is still showing.
 */
package com.zalvovan.uiview.customersupport;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalvovan.core.R;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Lets an inquiry page attach an image: the page calls ZalvovanS.selectImage(), the player picks
 * a jpg/png/gif of 10 MB at most, it is sent to the server's "consultUploadUrl", and the page's
 * onUploadResult(code, message) hears how it went (0 and the image's URL on success).
 */
public class CustomerSupportFileUploader {
    /**
     * 10 MiB, that is 10,485,760 bytes.
     */
    static final long MAX_SIZE = 10 * 1024 * 1024;

    private final Activity activity;
    private final CustomerSupportDialog dialog;
    private final WebView webView;
    /**
     * The request code the picker's result comes back under in the Activity's onActivityResult;
     * this class does not read that result itself.
     */
    private final int requestCode;

    public CustomerSupportFileUploader(Activity activity, CustomerSupportDialog dialog, WebView webView, int requestCode) {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
        this.requestCode = requestCode;
    }

    /**
     * The bridge calls this off the UI thread, so the picker is started through runOnUiThread.
     */
    @JavascriptInterface
    public void selectImage() {
        activity.runOnUiThread(this::openSelectImage);
    }

    public void openSelectImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public void executeUpload(Uri uri) {
        String name = uri.getLastPathSegment();
        // The name starts as the Uri's last path segment and is replaced by the provider's display
        // name when the query returns a row.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
        // Lowercased and matched whole: "Photo.JPG" passes, while "photo.jpg.txt" and a null name
        // fail.
        if (name == null || !name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)")) {
            callJSCallback("196610", activity.getString(R.string.nm_uiview_upload_extension_error));
            return;
        }
        byte[] bytes;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops once more than MAX_SIZE bytes are held, so a 12 MB file is read only to about
            // MAX_SIZE plus one 8192-byte buffer before the check below rejects it.
            for (int n; (n = in.read(buffer)) > 0 && out.size() <= MAX_SIZE; ) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        } catch (Exception e) {
            callJSCallback("65537", e.getMessage());
            return;
        }
        if (bytes.length > MAX_SIZE) {
            callJSCallback("196610", activity.getString(R.string.nm_uiview_upload_size_error));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("playerID", SessionImpl.getInstance().getPlayerID());
            body.put("fileName", name);
            body.put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            callJSCallback("196613", e.getMessage());
            return;
        }
        HttpAsyncTask task = new HttpAsyncTask(SessionImpl.getInstance().getUrl("consultUploadUrl"), "POST");
        task.addHeader("gameToken", SessionImpl.getInstance().getGameToken());
        task.execute(body, (result, response) -> {
            JSONObject answer = null;
            try {
                answer = new JSONObject(response);
            } catch (Exception ignored) {
            }
            // Success needs both a successful result and a response that parses as JSON; the
            // image's URL comes from its "url" field, and otherwise the task's own code and
            // message are passed on.
            if (result.isSuccess() && answer != null) callJSCallback("0", answer.optString("url"));
            else callJSCallback(String.valueOf(result.getCode()), result.getMessage());
        });
    }

    public void callJSCallback(String code, String message) {
        // quote turns each value into a quoted, escaped string literal, so quotes or line breaks
        // in a message cannot break the script.
        String script = "onUploadResult(" + JSONObject.quote(code) + ", " + JSONObject.quote(message) + ")";
        if (dialog.isShowing()) webView.evaluateJavascript(script, null);
    }
}
