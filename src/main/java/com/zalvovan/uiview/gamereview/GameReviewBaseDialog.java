package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalvovan.uiview.GameReviewViewConfiguration;

import java.util.List;

/** The review's dialogs: a dialog over the game, with texts sized alike. */
public class GameReviewBaseDialog extends Dialog {
    protected final GameReviewViewConfiguration configuration;

    public GameReviewBaseDialog(Activity activity, int themeResId) {
        // This dialog has no configuration; the field stays null.
        this(activity, themeResId, null);
    }

    public GameReviewBaseDialog(Activity activity, int themeResId, GameReviewViewConfiguration configuration) {
        super(activity, themeResId);
        this.configuration = configuration;
    }

    /**
     * Gives the views one text size: the measuring view's own size, made smaller until every
     * text fits the width of its view (12sp at the least).
     */
    protected void setAutoTextSize(List<TextView> views, List<String> texts, TextView measuringView) {
        // Without a measuring view nothing is resized.
        if (measuringView == null) return;
        Paint paint = new Paint(measuringView.getPaint());
        float minimum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getContext().getResources().getDisplayMetrics());
        float size = measuringView.getTextSize();
        // Steps down 1 px at a time. At a scaled density of 3 the minimum is 36 px, so a 48 px
        // start tries 48, 47, and so on, stopping at the first size where all texts fit.
        for (boolean fits = false; !fits && size > minimum; size = fits ? size : size - 1) {
            paint.setTextSize(size);
            fits = true;
            for (int i = 0; i < views.size() && fits; i++) {
                int width = views.get(i).getWidth() - views.get(i).getPaddingLeft() - views.get(i).getPaddingRight();
                // A view not laid out yet has width 0 or less and counts as fitting. texts is read
                // in step with views, so it needs at least as many entries.
                fits = width <= 0 || paint.measureText(texts.get(i)) <= width;
            }
        }
        // The loop can step just below the minimum, so the size is clamped. A start already at or
        // under 12sp becomes 12sp.
        for (TextView view : views) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minimum));
    }
}
