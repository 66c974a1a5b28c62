/*
 * Looks up a game's package name and store link from the server, then shows a two-button dialog.
 * It offers to launch the game when the package has a launch intent, otherwise to open the store
 * link. Everything after the request runs in the response callback.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.R;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Offers another of the maker's games: to start it when installed, else to download it. */
public class DialogUtility {
    /**
     * Asks the server's game info (gameInfoUrl?gameCode=) for the game's package and store page,
     * then asks the player. The listener hears the question close.
     */
    public static void showRunorInstallGame(final Activity activity, String gameInfoUrl, String gameCode, int theme,
                                            final DialogInterface.OnDismissListener listener) {
        // The game code goes as the only query parameter of the GET.
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", gameCode);
        // When the answer is not JSON, the callback logs and returns, so no dialog appears and the
        // dismiss listener is never called.
        new HttpAsyncTask(gameInfoUrl, "GET").execute(params, (result, response) -> {
            JSONObject info;
            try {
                info = new JSONObject(response);
            } catch (Exception e) {
                Log.w("DialogUtility", "no game info for " + gameCode + ": " + result);
                return;
            }
            // Stops before building a Dialog on an activity that is closing.
            if (activity.isFinishing()) return;
            // A null launch intent means the package is not installed or has no launcher entry,
            // and that picks the download texts.
            final Intent launch = activity.getPackageManager().getLaunchIntentForPackage(info.optString("packageName"));
            final Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("downloadUrl")));
            boolean installed = launch != null;
            final Dialog dialog = new Dialog(activity, theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.nm_confirm_dialog_no_titlebar);
            ((TextView) dialog.findViewById(R.id.dialog_message_text))
                    .setText(installed ? R.string.nm_uiview_start_game_desc : R.string.nm_uiview_download_game_desc);
            Button cancel = dialog.findViewById(R.id.dialog_left_button);
            cancel.setText(installed ? R.string.nm_uiview_start_game_cancle : R.string.nm_uiview_download_game_cancle);
            // Either button dismisses the dialog, which fires the caller's listener set below.
            cancel.setOnClickListener(v -> dialog.dismiss());
            Button confirm = dialog.findViewById(R.id.dialog_right_button);
            confirm.setText(installed ? R.string.nm_uiview_start_game_confirm : R.string.nm_uiview_download_game_confirm);
            // Starts the game or the store page, then closes the dialog.
            confirm.setOnClickListener(v -> {
                activity.startActivity(installed ? launch : store);
                dialog.dismiss();
            });
            dialog.setOnDismissListener(listener);
            dialog.show();
        });
    }
}
