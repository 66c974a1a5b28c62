/*
 * Drives the program from the native side in one run. It adds a promotion on Launcher.server,
 * launches the game, then calls the ZalvovanS bridge through session, terms, sign-in, a game log,
 * the notice, promotion and exit views, channels, push flags, code registration, scores and the
 * forum. Native callbacks collect in Engine.calls through the shadows named in @Config. printed
 * marks how far they have been printed, and each await step waits on a condition and then prints
 * every new call, so output follows arrival order.
 */
package com.zalvovan.lin2ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.games.PlayGames;
import com.zalvovan.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The program's start under Robolectric: the stand-in server, the launcher Activity, then the
 * native game's calls to the bridge in the engine's order, printing each native callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.ZalvovanSNatives.class, Engine.ZalvovanSForumNatives.class, Engine.ZalvovanSIAPNatives.class},
        instrumentedPackages = "com.zalvovan.lin2ws.ZalvovanS")
public class StartExample {
    // Index of the next Engine.calls entry to print; it only grows, so each callback is printed
    // once.
    private int printed;

    private void print(String line) {
        System.out.println("[start] " + line);
    }

    /** Runs the main thread until a new callback starting so arrives, then prints the callbacks that came. */
    private void await(String callback) {
        // Only calls from the current printed index on count, so a callback of the same name
        // printed earlier cannot end the wait; with 5 calls printed, the search starts at entry 5.
        int from = printed;
        await(() -> {
            // The read holds the Engine.calls lock, as the printing loop below does.
            synchronized (Engine.calls) {
                return Engine.calls.subList(from, Engine.calls.size()).stream().anyMatch(call -> call.startsWith(callback));
            }
        });
    }

    private void await(BooleanSupplier done) {
        Launcher.await(done);
        synchronized (Engine.calls) {
            // Prints every entry from printed up to the current size and advances printed,
            // including callbacks the wait was not looking for.
            for (; printed < Engine.calls.size(); printed++) print("native " + Engine.calls.get(printed));
        }
    }

    private static void clickView(String idName) {
        // Resolves the id by name in the latest dialog's package, clicks it and idles the main
        // looper so the click's work runs before the next step.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName()));
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        print("server " + Launcher.server.url());
        // The promotion exists before launch; the ShowPromotionView step later waits for
        // OnShowViewOpened(1).
        Launcher.server.addPromotion(71, 2);
        GameActivity activity = Launcher.launch();
        // Zone, logging and language are set before CreateSession, the first call whose callback
        // is awaited.
        ZalvovanS.SetZone("real");
        ZalvovanS.SetUseLog(true);
        ZalvovanS.SetLanguage("en");
        ZalvovanS.CreateSession(activity);
        await("OnSessionCreated");

        ZalvovanS.ShowTermsOfServiceView();
        // The terms view is a web page, so the test waits for it before clicking Agree to all,
        // after which OnShowViewClosed is awaited.
        await(() -> Launcher.topWebView() != null);
        Launcher.click("Agree to all");
        await("OnShowViewClosed");

        ZalvovanS.SignIn();
        await("OnSignInSuccess");
        print("player " + ZalvovanS.GetPlayerId() + ", token " + ZalvovanS.GetGameToken() + ", device key " + ZalvovanS.GetNMDeviceKey()
                + ", language " + ZalvovanS.GetLanguage() + ", country " + ZalvovanS.GetCountryCode() + ", city " + ZalvovanS.GetCityCode());
        ZalvovanS.SetWorldId("world-7");
        ZalvovanS.SetCharacterId("char-1");
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("item", "sword");
        // A copy of pairs is passed; the log is then awaited at the server by I_LogId 101 and
        // printed.
        ZalvovanS.SendGameLog(101, 1, "char-1", new HashMap<>(pairs));
        await(() -> Launcher.server.logs.stream().anyMatch(log -> log.optInt("I_LogId") == 101));
        print("game log at the server: " + Launcher.server.logs.stream().filter(log -> log.optInt("I_LogId") == 101).findFirst().get());

        ZalvovanS.ShowNoticeView(301);
        await(() -> Launcher.topWebView() != null);
        // The notice page is closed through its Close link; no callback is awaited for it before
        // the promotion view is shown.
        Launcher.click("Close");
        ZalvovanS.ShowPromotionView(202);
        await("OnShowViewOpened(1)");
        clickView("nm_webview_close");
        ZalvovanS.ShowExitView();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The exit dialog's exit button must end with OnGameClosed.
        clickView("marblepop_exitview_exitbutton");
        await("OnGameClosed");

        // A Play Games account is set before channel 2 is connected and then disconnected.
        PlayGames.signInAs("g-77");
        ZalvovanS.ConnectToChannel(2);
        await("OnConnectToChannel");
        print("channel 2 id " + ZalvovanS.GetChannelId(2));
        ZalvovanS.DisconnectFromChannel(2);
        await("OnDisconnectFromChannelSuccess");

        ZalvovanS.SetAllowPushNotification(true, false, true);
        await("OnSetAllowPushNotification");
        ZalvovanS.GetAllowPushNotification();
        await("OnGetAllowPushNotification");

        // Registration and the read-back both succeed; VerifyCode with the second argument short
        // is expected to end in OnRegisterCodeFailed.
        ZalvovanS.RegisterCode("ABCD2345", "secretkey123");
        await("OnRegisterCodeResult");
        ZalvovanS.RequestRegisteredCode();
        await("OnGetRegisteredCode");
        ZalvovanS.VerifyCode("ABCD2345", "short");
        await("OnRegisterCodeFailed");

        // Neither call is awaited; their effects are read from PlayGames.scores and
        // AppEventsLogger.events.
        ZalvovanS.SubmitScoreForGameCenter("leaderboard-1", 1200);
        ZalvovanS.CompleteTutorial();
        print("leaderboards " + PlayGames.scores + ", app events " + com.facebook.appevents.AppEventsLogger.events);
        // The forum bridge is initialised with the activity before its guild page is shown.
        ZalvovanSForum.Init(activity);
        ZalvovanSForum.ShowForumGuildWebView("Aden Knight");
        await(() -> Launcher.topWebView() != null);
        print("forum page: " + Launcher.topPage());
        // The run ends by printing how many requests the server received.
        print("server requests: " + Launcher.server.requests.size());
    }
}
