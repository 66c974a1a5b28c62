/*
 * Shows a fixed error dialog from the nm_gamereview_error layout, looked up by name, with a single
 * confirm button that closes it. It uses the two-argument base constructor, so it takes no view
 * configuration, and it releases its activity reference when dismissed.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

public class ErrorReviewDialog extends GameReviewBaseDialog
{
    private static final String TAG = ErrorReviewDialog.class.getName();

    /**
     * Used only to resolve resources in onCreate, and set to null in dismiss().
     */
    private Activity activity;

    public ErrorReviewDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_error"));

        initRoundLayout();
        initCloseButton();
    }

    private void initRoundLayout() {
        View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_error_round_layout"));

        if (roundLayout == null) {
            Log.w(TAG, "nm_gamereview_error_round_layout is not found. nm_gamereview_error.xml is modified?");
            return;
        }

    }

    private void initCloseButton() {
        Button confirmButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_error_confirm"));

        if (confirmButton == null) {
            Log.w(TAG, "nm_gamereview_error_confirm is not found. nm_gamereview_error.xml is modified?");
            return;
        } else {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing through cancel() means a cancel listener set on the dialog runs, as
                    // it would on a back press.
                    cancel();
                    dismiss();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        activity = null;

        super.dismiss();
    }
}
