package com.zalvovan.lin2ws;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.zalvovan.uiview.internal.WebViewController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gameserver.GameServer;

/** Starts the game as the engine does: the stand-in server, then the launcher Activity. */
public final class Launcher {
    /**
     * Started once when the class loads and shared by every test, so its state carries over from
     * test to test.
     */
    public static final GameServer server = startServer();

    private static GameServer startServer() {
        try {
            GameServer server = new GameServer().start();
            // Set before any game starts so that the game reaches this server. A start failure
            // fails the class initialisation, and with it every test that uses Launcher.
            System.setProperty("zalvovan.serverUrl", server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As on a device: it has an Android id, and the app's normal permissions are granted. */
    /** The launcher Activity's controller, to hand it intents as the system does. */
    public static ActivityController<GameActivity> controller;

    public static GameActivity launch() {
        // A fixed Android id keeps the device id the same in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup takes the Activity through create, start and resume, as the system would.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        return controller.get();
    }

    /** The web view on top. */
    public static WebViewController topWebView() {
        List<WebViewController> open = WebViewController.getOpenControllers();
        // The last open controller counts as the top one; null when none is open.
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** The web view of the dialog on top. */
    static android.webkit.WebView webView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown.
        return dialog == null ? null : find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first: the first WebView found is returned.
     */
    private static android.webkit.WebView find(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The page the top web view loaded, as its server sends it. */
    public static String topPage() throws Exception {
        // Fetches the last loaded URL again, so every call sends the server one more request.
        try (InputStream in = new URL(shadowOf(webView()).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Plays the player: follows the top page's link with this text, as the web view would. */
    public static void click(String text) throws Exception {
        // Only links written exactly as <a href="...">text</a> match. The text is quoted so it is
        // taken literally, and the first match is followed.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(topPage());
        if (!link.find()) throw new AssertionError("no link " + text);
        android.webkit.WebView webView = webView();
        // A URL that the app's client handles itself is not loaded again.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1))) webView.loadUrl(link.group(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        // The condition is checked first, so one that already holds returns at once; the short
        // sleep lets other threads move on between idles.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
