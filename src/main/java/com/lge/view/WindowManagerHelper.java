/*
 * Exposes static entry points for system bar state, moving a window view, and adding a view with
 * layout parameters to a display. Each one, like the constructor, throws RuntimeException on every
 * call, so none returns a value or changes any view.
 */
package com.lge.view;

import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * LGE Window Manager Helper class.
 */
public class WindowManagerHelper {

    public WindowManagerHelper() { throw new RuntimeException("Stub!"); }

    /***********************************************************************
     * System-reserved virtual keys, navigation area, etc.
     *
     */
    /*< v-keys */
    public static int getSystemBarShownState() { throw new RuntimeException("Stub!"); }
    public static int getLGSystemUiVisibility() { throw new RuntimeException("Stub!"); }
    /* v-keys > */

    /***********************************************************************
     * Qslide window move APIs.
     *
     */
    public static void    prepareWindowMove(View v) { throw new RuntimeException("Stub!"); }
    /**
     * Takes the start point and the deltas as separate floats, but its body throws before using
     * any of them.
     */
    public static void    doWindowMove( View frameView, float startX, float startY, float deltaX, float deltaY ) { throw new RuntimeException("Stub!"); }
    public static void    finishWindowMove(View v) { throw new RuntimeException("Stub!"); }

    public static void    addView(View view, WindowManager.LayoutParams params, Display display, Window window) { throw new RuntimeException("Stub!"); }
}
