package com.zalvovan.uiview.v2.promotion;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.zalvovan.UIView;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.webview.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The promotion pop-ups of one location, one after another in the web dialog: closing one with
 * "not today" ticked keeps it away until tomorrow; closing the last closes the dialog. A purchase
 * link of a pop-up starts the game's purchase deep link.
 */
public class PromotionDialog extends CouponDialog {
    private final List<JSONObject> promotions;
    private final int location;
    private int index;
    private CheckBox notToday;

    public PromotionDialog(Activity activity, int location, int theme, List<JSONObject> promotions, String gameInfoUrl,
                           String playerID, com.zalvovan.uiview.v2.PromotionViewConfiguration configuration,
                           UIView.UIViewListener listener) {
        // The first pop-up's fileUrl is the first page. promotions must not be empty, or get(0)
        // throws.
        super(activity, theme, promotions.get(0).optString("fileUrl"), configuration.isUseDim(), listener);
        this.promotions = promotions;
        this.location = location;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notToday = findViewById(R.id.nm_webview_not_show_today_checkbox);
        // Promotions show the "not today" box.
        notToday.setVisibility(View.VISIBLE);
        // The close button moves to the next pop-up rather than dismissing the dialog at once.
        findViewById(R.id.nm_webview_close).setOnClickListener(v -> closeCurrent());
    }

    private JSONObject current() {
        return promotions.get(index);
    }

    /** Closes the pop-up on show, keeping "not today", and shows the next one or closes. */
    private void closeCurrent() {
        // "Not today" keeps the local date as yyyyMMdd and the pop-up's url, so it lasts until the
        // date changes.
        if (notToday.isChecked()) {
            JSONObject doNotShowToday = new JSONObject();
            try {
                doNotShowToday.put("date", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
                doNotShowToday.put("promotionUrl", current().optString("fileUrl"));
            } catch (JSONException e) {
                // If the record cannot be built, nothing is logged and the same pop-up stays on
                // show.
                return;
            }
            PromotionDataManager.saveTransaction(getContext(), doNotShowToday);
        }
        // This is logged before index moves, so the log names the pop-up just closed.
        sendWebViewCloseLog(1);
        // The box is cleared so the next pop-up starts unticked. After the last pop-up, index
        // equals the list's size, so current() must not be called.
        if (++index < promotions.size()) {
            notToday.setChecked(false);
            webView.loadUrl(current().optString("fileUrl"));
        } else {
            dismiss();
        }
    }

    @Override
    protected boolean onLink(Uri uri) {
        // Only the promotion scheme with host "iap" buys; every other link goes to the coupon
        // dialog.
        if (PromotionDeepLinkManager.getScheme().equals(uri.getScheme()) && "iap".equals(uri.getHost())) {
            // The seq of the pop-up on show and the product code pick the targeting token.
            int seq = current().optInt("seq");
            String productCode = uri.getQueryParameter("productCode");
            PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getPurchaseUri(uri.getQueryParameter("trackingId"),
                    productCode, seq, Promotion.getInstance().getTargetingToken(seq, productCode)));
            return true;
        }
        return super.onLink(uri);
    }

    public void closeAll() {
        // Dismisses at once, without a close log and without saving "not today".
        dismiss();
    }

    /** Logs the pop-up on show as closed (1 by the player, 3 by a deep link). */
    public void sendWebViewCloseLog(int reason) {
        Promotion.getInstance().sendClosePromotionViewLog(current().optInt("seq"));
    }

    /** Hands a purchase's result to the pop-up's page. */
    public void sendPurchaseResult(String resultCode, String resultMessage, String productCode) {
        // JSONObject.quote makes each value a quoted, escaped string, so quotes in a message
        // cannot break the call.
        webView.evaluateJavascript("onPurchaseResult(" + JSONObject.quote(resultCode) + ", " + JSONObject.quote(resultMessage)
                + ", " + JSONObject.quote(productCode) + ")", null);
    }
}
