/*
 * Shows a dialog asking the player to review the game. It fills a layout, looked up by resource
 * name, with the title, description, background bitmap and three button labels from a
 * GameReview.ReviewInformation. setReviewInformation and setPinId must be called before the dialog
 * is shown, because onCreate reads both and the click handlers read them later. Each button sets
 * one of three flags, logs a click code and dismisses, and the caller reads the flags afterwards
 * to learn the choice. Choosing later, or backing out, raises a stored review status for the pin
 * id and version, capped at 2.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.zalvovan.Log;
import com.zalvovan.gamereview.R;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AskReviewDialog extends GameReviewBaseDialog
{
    private static final String TAG = AskReviewDialog.class.getName();

    /**
     * At most one of these becomes true. Every click handler returns early once any of them is
     * set, so repeated taps before the dialog closes are ignored. A back press sets none of them.
     */
    private boolean isUserClickMarket = false;
    private boolean isUserClickReview = false;
    private boolean isUserClickLater = false;
    /**
     * Set to null in dismiss(), so code running after dismissal cannot count on it.
     */
    private Activity activity;
    private GameReview.ReviewInformation reviewInfo;
    private String pinId;

    public AskReviewDialog(Activity activity, int themeResId, GameReviewViewConfiguration configuration) {
        super(activity, themeResId, configuration);
        this.activity = activity;
    }

    public boolean getIsUserClickMarket() {
        return isUserClickMarket;
    }

    public boolean getIsUserClickLater() {
        return isUserClickLater;
    }

    public boolean getIsUserClickReview() {
        return isUserClickReview;
    }

    public void setReviewInformation(GameReview.ReviewInformation reviewInfo) {
        this.reviewInfo = reviewInfo;
    }

    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are resolved by name through Utils at run time; each init step below logs a
        // warning and skips its work when its view is missing.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

        initBackPressed();
        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }

    /**
     * On API 33 and later the back gesture arrives through this callback at overlay priority.
     * Older releases reach onBackPressed instead, and both routes end in onBackInvoked.
     */
    private void initBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            final OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    Log.d(TAG,"onBackInvoked");
                    AskReviewDialog.this.onBackInvoked();
                }
            };

            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
        }
    }

    private void initRoundLayout() {
        final View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));

        if (roundLayout == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
            return;
        }
    }

    private void initImageView() {
        final ImageView backgroundImageView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));

        if (backgroundImageView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // The image is set only when a background URL is present and its bitmap is already loaded
        // into reviewInfo. Nothing is fetched here, so a URL without a bitmap leaves the layout's
        // own image.
        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.bgImgUrl)) {
            Log.d(TAG, "reviewInfo or bgImgUrl is null.");
            return;
        }

        if (reviewInfo.bgImgBitmap != null) {
            backgroundImageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
    }

    private void initTitleView() {
        Context context = activity.getApplicationContext();
        final TextView titleTextView = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));

        if (titleTextView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.title)) {
            Log.d(TAG, "reviewInfo or title is null");
            return;
        }

        if (!TextUtils.isEmpty(reviewInfo.locale)) {
            // Only the language part is compared. "ar_SA" becomes "ar-SA" and splits to "ar", so
            // the title moves to the bottom right with the margin from
            // nm_gamereview_title_margin_right. "en_US" gives "en" and the layout stays as it is.
            final String locale = reviewInfo.locale.replace("_", "-").split("-")[0];
            // Arabic text is aligned to the right
            if (!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("ar")) {
                final Resources resources = context.getResources();
                final float marginRight = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
                // The cast needs the title to sit in a RelativeLayout, since addRule is only on
                // those params.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();

                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int)marginRight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                titleTextView.setLayoutParams(layoutParams);
                titleTextView.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
            }
        }

        // Each literal backslash-n pair in the stored text becomes the system line separator, so
        // "Enjoying it?\nRate us" shows on two lines; surrounding whitespace is then trimmed.
        titleTextView.setText(reviewInfo.title.replace("\\n", System.getProperty("line.separator")).trim());

        final TextView textView = findViewById(R.id.nm_gamereview_title_auto_size);
        List<TextView> realTextViewList = Collections.singletonList(titleTextView);
        // The auto-size call gets the raw title, before the escape replacement and trim above.
        List<String> realTextList = Collections.singletonList(reviewInfo.title);

        setAutoTextSize(realTextViewList, realTextList, textView);
    }

    private void initDescriptionView() {
        Context context = activity.getApplicationContext();
        final TextView descriptionTextView = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));

        if (descriptionTextView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.description)) {
            Log.d(TAG, "reviewInfo or description is null");
            return;
        }

        if (!TextUtils.isEmpty(reviewInfo.locale)) {
            // Same language check as the title, but in Arabic the description only moves to the
            // right edge, without the bottom alignment the title gets.
            final String locale = reviewInfo.locale.replace("_", "-").split("-")[0];
            // Arabic text is aligned to the right
            if (!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("ar")) {
                final Resources resources = context.getResources();
                final float marginRight = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();

                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int)marginRight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                descriptionTextView.setLayoutParams(layoutParams);
                descriptionTextView.setGravity(Gravity.RIGHT);
            }
        }

        descriptionTextView.setText(reviewInfo.description.replace("\\n", System.getProperty("line.separator")).trim());

        final TextView textView = findViewById(R.id.nm_gamereview_description_auto_size);
        List<TextView> realTextViewList = Collections.singletonList(descriptionTextView);
        List<String> realTextList = Collections.singletonList(reviewInfo.description);

        setAutoTextSize(realTextViewList, realTextList, textView);
    }

    /**
     * Each missing view returns at once, so any button after it in this order is neither wired nor
     * labelled.
     */
    private void initButtons() {
        Context context = activity.getApplicationContext();
        final LinearLayout askLayout = findViewById(Utils.getViewId(context, "nm_gamereview_ask"));

        if (askLayout == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        } else {
            // The ask row is shown and the single confirm button hidden, because this dialog
            // offers three choices instead of one.
            askLayout.setVisibility(View.VISIBLE);
        }

        final Button confirmButton = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));

        if (confirmButton == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        final Button marketButton = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_market"));

        if (marketButton == null) {
            Log.w(TAG, "nm_gamereview_market is not found. nm_gamereview_view.xml is modified?");
            return;
        } else {
            marketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "User Clicked : market Button");

                    if (isUserClickMarket || isUserClickReview || isUserClickLater) {
                        Log.i(TAG, "Processing now... You already touch the button.");
                    } else {
                        // The market link opens only if some activity can handle it. Otherwise the
                        // click is only logged and isUserClickMarket stays false, but code 1 is
                        // still logged and the dialog still closes.
                        if(!Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
                            Log.i(TAG, "Market url not supported : " + reviewInfo.marketUrl);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
                            // Started for result with request code 40407 on the host activity, so
                            // the result goes to that activity, not to this dialog.
                            activity.startActivityForResult(intent, 40407);
                            isUserClickMarket = true;
                        }

                        GameReviewLog.clickReviewButton(1);
                        dismiss();
                    }
                }
            });
        }

        final Button opinionButton = findViewById(Utils.getResourceId(context, "id", "nm_gamereview_opinion"));

        if (opinionButton == null) {
            Log.w(TAG, "nm_gamereview_opinion is not found. nm_gamereview_view.xml is modified?");
            return;
        } else {
            opinionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "User clicked : opinion Button");

                    if (isUserClickMarket || isUserClickReview || isUserClickLater) {
                        Log.i(TAG, "Processing now... You already touch the button.");
                    } else {
                        isUserClickReview = true;

                        GameReviewLog.clickReviewButton(2);
                        dismiss();
                    }
                }
            });
        }

        final Button laterButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_later"));

        if (laterButton == null) {
            Log.w(TAG, "nm_gamereview_later is not found. nm_gamereview_view.xml is modified?");
            return;
        } else {
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "User Clicked : later Button");

                    if (isUserClickMarket || isUserClickReview || isUserClickLater) {
                        Log.i(TAG, "Processing now... You already touch the button.");
                        return;
                    }

                    // dismiss() clears activity, so this covers a click arriving after dismissal;
                    // the flag is still set and the dialog still closes.
                    if (activity == null) {
                        Log.e(TAG, "activity is null");
                    } else {
                        int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                        // Capped bump: a stored 0 becomes 1, 1 becomes 2, and 2 stays 2, keyed by
                        // pin id and review version.
                        if (reviewStatus < 2) {
                            reviewStatus += 1;
                            GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, reviewStatus);
                        }
                    }

                    isUserClickLater = true;

                    GameReviewLog.clickReviewButton(3);
                    dismiss();
                }
            });
        }


        // The listeners are already attached here; with no reviewInfo the buttons keep whatever
        // text the layout defines.
        if (reviewInfo == null) {
            Log.d(TAG, "reviewInfo is null");
            return;
        }

        // Missing labels fall back to an empty string, so the replace and trim below never run on
        // null.
        String market = "";
        String opinion = "";
        String later1 = "";

        if (!TextUtils.isEmpty(reviewInfo.buttonMarket)) {
            market = reviewInfo.buttonMarket;
        }

        if (!TextUtils.isEmpty(reviewInfo.buttonOpinion)) {
            opinion = reviewInfo.buttonOpinion;
        }

        if (!TextUtils.isEmpty(reviewInfo.buttonLater1)) {
            later1 = reviewInfo.buttonLater1;
        }

        marketButton.setText(market.replace("\\n", System.getProperty("line.separator")).trim());
        opinionButton.setText(opinion.replace("\\n", System.getProperty("line.separator")).trim());
        laterButton.setText(later1.replace("\\n", System.getProperty("line.separator")).trim());

        // One auto-size call covers all three buttons, with the raw label strings in the same
        // order as the buttons.
        final TextView textView = findViewById(R.id.nm_gamereview_ask_button_auto_size);
        List<TextView> realTextViewList = new ArrayList<>();
        realTextViewList.add(marketButton);
        realTextViewList.add(opinionButton);
        realTextViewList.add(laterButton);
        List<String> realTextList = new ArrayList<>();
        realTextList.add(market);
        realTextList.add(opinion);
        realTextList.add(later1);

        setAutoTextSize(realTextViewList, realTextList, textView);
    }

    @Override
    public void dismiss() {
        // Dropped so that later callbacks see null instead of keeping the activity.
        activity = null;

        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed");
        onBackInvoked();
    }

    /**
     * Reached from both back routes. It raises the stored status the same way as the later button,
     * then cancel() closes the dialog without setting any click flag, so the caller can tell a
     * back press from a button choice.
     */
    private void onBackInvoked() {
        int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

        if (reviewStatus < 2) {
            reviewStatus += 1;
            GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, reviewStatus);
        }

        cancel();
    }
}
