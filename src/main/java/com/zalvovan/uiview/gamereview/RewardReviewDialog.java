/*
 * Shows the review reward in the shared review layout: the reward title and description, the ask
 * area hidden, and one confirm button that dismisses the dialog.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.gamereview.R;
import com.zalvovan.uiview.GameReview;

import java.util.Arrays;

/** Thanks the player for the review and tells of the reward; its button closes it. */
public class RewardReviewDialog extends GameReviewBaseDialog {
    private final GameReview.ReviewInformation reviewInfo;

    public RewardReviewDialog(Activity activity, int themeResId, GameReview.ReviewInformation reviewInfo) {
        super(activity, themeResId);
        this.reviewInfo = reviewInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nm_gamereview_view);
        ((TextView) findViewById(R.id.nm_gamereview_title)).setText(reviewInfo.rewardTitle);
        ((TextView) findViewById(R.id.nm_gamereview_description)).setText(reviewInfo.rewardDesc);
        findViewById(R.id.nm_gamereview_ask).setVisibility(View.GONE);
        Button confirm = findViewById(R.id.nm_gamereview_confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(reviewInfo.buttonClose);
        confirm.setOnClickListener(v -> dismiss());
        // The button's text is fitted from the measuring view's size down to 12sp at least; in
        // onCreate the button is not laid out yet, so its width is 0, a zero width counts as
        // fitting, and the measuring view's size is used as is.
        setAutoTextSize(Arrays.asList(confirm), Arrays.asList(reviewInfo.buttonClose),
                findViewById(R.id.nm_gamereview_confirm_button_auto_size));
    }
}
