package com.zalvovan.uiview.internal.util;

import android.content.Context;

import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.internal.WebViewController;

/** Closes open web views from outside: the one whose contents name is closeId, or all for none. */
public class WebViewBroadcast {
    public static void requestClose(Context context, String closeId) {
        // Loops over a copy, since close() removes the controller from the open list.
        for (WebViewController controller : WebViewController.getOpenControllers()) {
            // A null closeId closes every open view; otherwise the names must match exactly.
            if (closeId == null || closeId.equals(controller.getContentsName())) {
                controller.close(new WebViewResult(0, "closed by request", null));
            }
        }
    }
}
