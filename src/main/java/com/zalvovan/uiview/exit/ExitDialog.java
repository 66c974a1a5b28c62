/*
 * Shows an exit prompt that displays either a downloaded promotional image or a bundled default
 * drawable, with buttons to quit the game, dismiss the prompt, or follow the image's link. The
 * constructor parses the JSON into imageUrl, link and seq, and copies the host activity's system
 * UI flags. onCreate records the package name and then runs adjustLayout, which inflates the
 * portrait or landscape layout, sizes and fills the image, and attaches the click handlers. Each
 * handler reports to ExitLog with either seq or a fixed negative code. After rotation, the host
 * must call onConfigurationChanged to rebuild the layout.
 */
package com.zalvovan.uiview.exit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitDialog extends Dialog {
	private final static String TAG = ExitDialog.class.getName();

	/**
	 * Null means no image was given, so setExitImage falls back to the default drawable.
	 */
	private String imageUrl = null;
	/**
	 * Starts empty so the game button does nothing when no link is parsed; optString returns ""
	 * when the key is absent.
	 */
	private String link = "";
    /**
     * Passed to ExitLog when the dialog is created and on a game-button click; optInt leaves it at
     * 0 when the key is absent.
     */
    private int seq = 0;
    
    private Activity activity;
    private String gameUrl;
    private TextView defaultTextView;
    private ImageView gameButton;
    private Button closeButton;
    private Button exitButton;
    private Button cancelButton;
    private View.OnClickListener closeGameListener;
    
    /**
     * Holds the host activity's decor-view flags, so the dialog's window can be given the same
     * system UI mode on creation and on every focus gain.
     */
    private int systemUiVisibility;
    
    /**
     * Set in onCreate before adjustLayout runs, because setDefaultExitImage uses it to look up
     * drawables by name.
     */
    private String currentPackageName;
    
    public ExitDialog(Activity activity, View.OnClickListener closeGameListner, int theme, String exitViewData, String gameUrl) {
        super(activity, theme);
        
        Window window = getWindow();
        if (window != null) {
            // requestFeature only works before content is added, and that happens later in
            // loadLayout through setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(activity.getApplicationContext(), "nm_exit_background_color"));
        }
        
        this.activity = activity;
        this.closeGameListener = closeGameListner;
        this.gameUrl = gameUrl;
        if (Build.VERSION.SDK_INT >= 11) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
        
        setExitDialogInformation(exitViewData);
    }
    
    /**
     * Malformed JSON or a missing "game" object leaves imageUrl, link and seq at their defaults;
     * optString with a null fallback keeps imageUrl null when "imgUrl" is absent.
     */
    private void setExitDialogInformation(String exitViewData) {
        if (exitViewData != null) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(exitViewData);
            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
                return;
            }
            JSONObject gameJSONObject = jObject.optJSONObject("game");
            if (gameJSONObject != null) {
                imageUrl = gameJSONObject.optString("imgUrl", null);
                link = gameJSONObject.optString("link");
                seq = gameJSONObject.optInt("seq");
            }
        }
    }
    
    /**
     * setContentView replaces the whole content, so every view field is fetched again here and
     * adjustLayout must attach the listeners again after each call.
     */
    private void loadLayout(Context context, boolean isPortrait) {
        String layoutName = "marblepop_exitview_portrait";
        if (!isPortrait) {
            layoutName = "marblepop_exitview_landscape";
        }
        int layoutID = Utils.getResourceId(context, "layout", layoutName);
        setContentView(layoutID);
        
        gameButton = (ImageView)findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton"));
        closeButton = (Button)findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_closebutton"));
        cancelButton = (Button)findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_cancelbutton"));
        exitButton = (Button)findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton"));
        defaultTextView = (TextView)findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_default_text"));
    }

    /**
     * Width is the display width times the main view's share of the three layout weights. Height
     * follows the image's aspect ratio and is capped at 70% of the display height, leaving the
     * width unchanged when capped. Example: display 1080x720 with weights 1/8/1 gives 864; a
     * 600x400 image gives 576, capped to 504.
     */
    private float[] adjustImageViewSize(Context context, float imageWidth, float imageHeight) {
        Display access = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        int leftBlankID = Utils.getResourceId(context, "id", "marblepop_exitview_left_blank");
        View leftBlankLayout = (View)findViewById(leftBlankID);
        
        int rightBlankID = Utils.getResourceId(context, "id", "marblepop_exitview_right_blank");
        View rightBlankLayout = (View)findViewById(rightBlankID);
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)leftBlankLayout.getLayoutParams();
        float leftBlankWeight = lp.weight;
        
        lp = (LinearLayout.LayoutParams)rightBlankLayout.getLayoutParams();
        float rightBlankWeight = lp.weight;

        int mainViewID = Utils.getResourceId(context, "id", "marblepop_exitview_mainview");
        LinearLayout mainViewLayout = (LinearLayout)findViewById(mainViewID);
        LinearLayout.LayoutParams mainViewLp = (LinearLayout.LayoutParams)mainViewLayout.getLayoutParams();
        float mainViewWeight = mainViewLp.weight;
        
        float mainViewWidth = (access.getWidth() * mainViewWeight) / (leftBlankWeight + rightBlankWeight + mainViewWeight);
        float mainViewHeight = imageHeight * (mainViewWidth / imageWidth);

        RelativeLayout.LayoutParams relativeLp = (RelativeLayout.LayoutParams)gameButton.getLayoutParams();
        if (mainViewHeight > (access.getHeight()*0.7f)) {
            mainViewHeight = access.getHeight()*0.7f;
        }
        relativeLp.height = (int)mainViewHeight;
        gameButton.setLayoutParams(relativeLp);
        
        mainViewLp.width = (int)mainViewWidth;
        // A zero weight makes LinearLayout use the fixed width just set instead of sharing out the
        // free space again.
        mainViewLp.weight = 0;
        mainViewLayout.setLayoutParams(mainViewLp);
        
        Log.d(TAG, "imageWidth: " + imageWidth +", imageHeight: " + imageHeight);
        Log.d(TAG, "mainViewWidth: " + mainViewWidth +", mainViewHeight: " + mainViewHeight);
        
        return new float[]{mainViewWidth, mainViewHeight};
    }
    
    /**
     * Returns the largest power of two for which half of each dimension, divided by it, still
     * reaches the requested size. Example: a 2000x1600 image with a 500x400 request halves to
     * 1000x800; the factor goes 1→2→4, stops at 8 (125<500), returns 4 and decodes 500x400. An
     * image no larger than the request in either dimension returns 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
        int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }
        Log.d(TAG, "image SampleSize: " + sampleSize);
        return sampleSize;
    }

    /**
     * Reads only the file in the app's files directory named after the URL's last path segment,
     * where ExitNetwork stores downloads; it never fetches the URL itself.
     */
    private void setExitImage(String imageUrl, boolean isPortrait) {
        Context context = activity.getApplicationContext();
        if (TextUtils.isEmpty(imageUrl)) {
            Log.d(TAG, "imageUrl is empty. use default image");
            setDefaultExitImage(isPortrait);
            float imageWidth = gameButton.getDrawable().getIntrinsicWidth();
            float imageHeight = gameButton.getDrawable().getIntrinsicHeight();
            adjustImageViewSize(context, imageWidth, imageHeight);
        } else {
            // With no slash, lastIndexOf returns -1, so the whole string becomes the file name.
            int index = imageUrl.lastIndexOf("/");
            String filename = imageUrl.substring(index + 1);

            File file = new File(context.getFilesDir(), filename);
            if (file.exists()) {
                Log.d(TAG, "use saved image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the view can be sized and a sample
                // size chosen before the full bitmap is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(context.getFilesDir()+"/"+filename, options);
                
                // Sizing comes from the full-resolution bounds, so the view size does not depend
                // on the sample size chosen next.
                float[] imageViewSize = adjustImageViewSize(context, options.outWidth, options.outHeight);
                options.inSampleSize = calculateInSampleSize(options, imageViewSize[0], imageViewSize[1]);
                
                options.inJustDecodeBounds = false;
                Bitmap bm = BitmapFactory.decodeFile(context.getFilesDir()+"/"+filename, options);
                
                // The default text is hidden only when a stored image is shown; both default-image
                // paths leave it visible.
                defaultTextView.setVisibility(View.INVISIBLE);
                gameButton.setImageBitmap(bm);
            } else {
                Log.d(TAG, "image was not saved. use default image");
                setDefaultExitImage(isPortrait);
                float imageWidth = gameButton.getDrawable().getIntrinsicWidth();
                float imageHeight = gameButton.getDrawable().getIntrinsicHeight();
                adjustImageViewSize(context, imageWidth, imageHeight);
            }
        }
    }
    
    /**
     * The drawable is looked up by name in the host package, not through Utils like the layout
     * ids.
     */
    private void setDefaultExitImage(boolean isPortrait) {
        String defaultImageName = "marblepop_exit_default_game_portrait";
        
        if (isPortrait == false)
            defaultImageName = "marblepop_exit_default_game_landscape";
        
        int tempID = activity.getResources().getIdentifier(defaultImageName, "drawable", currentPackageName);
        
        Drawable gameButtonDrawable = activity.getResources().getDrawable(tempID);
        gameButton.setImageDrawable(gameButtonDrawable);
    }
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before adjustLayout, because the default-image lookup reads it.
        currentPackageName = activity.getPackageName();
        
        adjustLayout();
        ExitLog.showExitView(seq);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window currentWindow = getWindow();
            if (currentWindow != null) {
                View decorView = currentWindow.getDecorView();
                if (decorView != null) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            }
        }
    }
    
    /**
     * loadLayout must run before setExitImage, because setExitImage uses gameButton and the sizing
     * views that loadLayout fetches.
     */
    private void adjustLayout() {
        boolean isPortrait = true;
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = false;
        }
        
        Context context = activity.getApplicationContext();
        loadLayout(context, isPortrait);
        setExitImage(imageUrl, isPortrait);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -3 marks the close button, -1 the cancel button and -2 the exit button in
                // ExitLog.
                ExitLog.clickExitView(-3);
                cancel();
            }
        });
        
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.zalvovan.Log.i(TAG, "User clicked : close game");
                ExitLog.exitGame(-2);
                // The dialog does not dismiss itself here; closing is left entirely to the
                // listener the host passed in.
                closeGameListener.onClick(v);
            }
        });
        
        gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.zalvovan.Log.i(TAG, "User clicked : game button");
                // An empty link makes the click do nothing, and nothing is sent to ExitLog.
                if (!TextUtils.isEmpty(link)) {
                    ExitLog.clickExitView(seq);
                    // "http://[run]<gameCode>" runs or installs another game instead of opening a URL
                    if(link.contains("http://[run]")){
                        String gameCode = link.substring("http://[run]".length());
                        DialogUtility.showRunorInstallGame(activity, gameUrl, gameCode, 0, null);
                    } else {
                        try {
                            // Any failure to start the viewer, such as no activity handling the
                            // URI, is printed and the dialog stays open.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.zalvovan.Log.i(TAG, "User clicked : cancel button");
                ExitLog.clickExitView(-1);
                cancel();
            }
        });
    }
    
    /**
     * Not an Android override: the host activity has to call it when its configuration changes, so
     * the layout is rebuilt for the new orientation.
     */
    public void onConfigurationChanged() {
        adjustLayout();
    }
    
    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        if (link == null)
            link = "";
    }
    
    @Override
    public void show() {
        Log.d(TAG, "exitView opend");
        super.show();
    }
    
    @Override
    public void dismiss() {
        Log.d(TAG, "exitView closed");
        super.dismiss();
    }
}
