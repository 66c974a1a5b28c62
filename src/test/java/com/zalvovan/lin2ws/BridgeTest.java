/*
 * Calls the bridge's static entry points the way the native game would. With only the session
 * bridge shadowed, every callback lands in Engine.calls as text, and call waits for it. Before
 * each test the server's refusal switch is reset, an activity is launched and a session is
 * created. Most tests then sign in and check one flow's callback text. These include deep links,
 * rewards, UI views, channel binding, local pushes, terms choices and detected notifies.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.games.PlayGames;
import com.zalvovan.engine.Engine;
import com.zalvovan.pushnotification.LocalPushNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/** The bridge as the native game uses it, its callbacks read from the engine's side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.ZalvovanSNatives.class}, instrumentedPackages = "com.zalvovan.lin2ws.ZalvovanS")
public class BridgeTest {
    // Set before each test so tests can pass it to bridge calls that need an activity.
    private GameActivity activity;

    /** Makes the game's call, then waits for the callback it brings and returns it. */
    static String call(Runnable action, String callback) {
        // Notes the list size first, so a matching entry left by an earlier call is not taken for
        // the answer to this action.
        int from = Engine.calls.size();
        action.run();
        Launcher.await(() -> {
            // The list's lock is held because subList and stream iterate it while callbacks may
            // still be added.
            synchronized (Engine.calls) {
                return Engine.calls.subList(from, Engine.calls.size()).stream().anyMatch(call -> call.startsWith(callback));
            }
        });
        // callback may carry arguments as a more precise prefix. Only the part before "(" is
        // passed to last: "OnSetLocalPushNotification(3, " becomes "OnSetLocalPushNotification".
        return Engine.last(callback.contains("(") ? callback.substring(0, callback.indexOf('(')) : callback);
    }

    private static void signIn() {
        call(ZalvovanS::SignIn, "OnSignInSuccess");
    }

    @Before
    public void createSession() {
        // Resets the server's refusal switch at the start, as the test runner shares the server
        // between tests.
        Launcher.server.refuse = false;
        activity = Launcher.launch();
        call(() -> ZalvovanS.CreateSession(activity), "OnSessionCreated");
    }

    @Test
    public void aRefusedSignInReachesTheGameWithItsCode() {
        signIn();
        Launcher.server.refuse = true;
        try {
            // After a successful sign-in, the server is set to refuse, and the next sign-in is
            // expected to report the code 65538.
            assertEquals("OnSignInFailure(65538)", call(ZalvovanS::SignIn, "OnSignInFailure"));
        } finally {
            Launcher.server.refuse = false;
        }
    }

    @Test
    public void aRegisteredCodeVerifiesAndLoadsItsPlayer() {
        signIn();
        String player = ZalvovanS.GetPlayerId();
        assertEquals("OnRegisterCodeResult(0)", call(() -> ZalvovanS.RegisterCode("WXYZ2345", "transferkey9"), "OnRegisterCodeResult"));
        // The sequence number is read from the server, because the verify callback is expected to
        // report it as the code's expiry value.
        long seq = Launcher.server.seqOf(player);
        assertEquals("OnVerifySuccess(" + player + ", " + seq + ")",
                call(() -> ZalvovanS.VerifyCode("WXYZ2345", "transferkey9"), "OnVerifySuccess"));
        // Waits for the new sign-in, and only then checks the load result, which is expected to
        // have been recorded by that time.
        call(() -> new ZalvovanS().LoadPlayerID(1, "WXYZ2345", seq), "OnSignInSuccess");
        assertEquals("OnLoadPlayerIDResult(true)", Engine.last("OnLoadPlayerIDResult"));
        assertEquals(player, ZalvovanS.GetPlayerId());

        // The same code with the key "short" is expected to fail with -99.
        assertEquals("OnRegisterCodeFailed(-99)", call(() -> ZalvovanS.VerifyCode("WXYZ2345", "short"), "OnRegisterCodeFailed"));
    }

    @Test
    public void deepLinksAndRewardsReachTheGame() throws Exception {
        signIn();
        assertEquals("OnNewIntentEvent(lin2ws://event/7)", call(() ->
                ZalvovanS.OnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("lin2ws://event/7"))), "OnNewIntentEvent"));
        assertEquals("OnDeepLink(lin2ws://event/7)", Engine.last("OnDeepLink"));

        ZalvovanS.ShowGameGuideView(Launcher.server.url() + "/guide");
        Launcher.await(() -> Launcher.topWebView() != null);
        assertEquals("OnRewarded()", call(() -> {
            try {
                // Clicking inside the web view is expected to bring both OnRewarded and
                // OnShowViewRewarded(9).
                Launcher.click("Get the reward");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "OnRewarded"));
        assertEquals("OnShowViewRewarded(9)", Engine.last("OnShowViewRewarded"));
    }

    @Test
    public void aUIViewByLocationReportsItsLocation() {
        signIn();
        ZalvovanS.ShowUIView(500);
        // The UI view opens as a dialog, so the test waits until the latest dialog is showing
        // before looking up its button.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button's id is looked up by name at run time from the dialog context's resources.
        assertEquals("OnShowUIViewClosed(500)", call(() -> dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("marblepop_exitview_exitbutton", "id", dialog.getContext().getPackageName())).performClick(), "OnShowUIViewClosed"));
    }

    @Test
    public void aChannelOfAnotherPlayerOffersOptionsToSelect() {
        signIn();
        // Binds the external id "g-900" to a new player under key "5", so the channel sign-in
        // below finds another player.
        Launcher.server.bindings("5").put("g-900", Launcher.server.newPlayer("OTHERPLAYER00009").playerID);
        PlayGames.signInAs("g-900");
        // The second recorded value is expected to be 2 and the third a list of options to choose
        // from.
        assertTrue(call(() -> ZalvovanS.ConnectToChannel(2), "OnConnectToChannel").startsWith("OnConnectToChannel(2, 2, ["));
        assertEquals("OnSelectChannelConnectOption(true)", call(() -> ZalvovanS.SelectChannelConnectOption(2), "OnSelectChannelConnectOption"));
        // After the selection, the binding is expected to point at the current session's player.
        assertEquals(ZalvovanS.GetPlayerId(), Launcher.server.bindings("5").get("g-900"));
    }

    @Test
    public void aLocalPushIsScheduledAndCancelledById() {
        signIn();
        LocalPushNotification.INSTANCE.setEnabledForegroundLocalNotification(activity, true);
        String scheduled = call(() -> ZalvovanS.SetLocalPushNotification(3, 1, "Energy full"), "OnSetLocalPushNotification(3, ");
        // Parses the id between ", " and the closing ")": "OnSetLocalPushNotification(3, 17)"
        // gives 17.
        int id = Integer.parseInt(scheduled.substring(scheduled.indexOf(", ") + 2, scheduled.length() - 1));
        assertTrue(id > 0);
        ZalvovanS.CancelLocalPushNotification(id);
        call(() -> ZalvovanS.SetLocalPushNotification(4, 1, "Daily reward"), "OnSetLocalPushNotification(4, ");
        Launcher.await(() -> !PushTest.notifications().isEmpty());
        long end = System.currentTimeMillis() + 500;
        // Waits 500 ms more after the first notification appears, so a cancelled push that still
        // fired would have time to show.
        Launcher.await(() -> System.currentTimeMillis() > end);
        List<String> shown = PushTest.notifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
        assertTrue(shown.toString(), shown.contains("Daily reward") && !shown.contains("Energy full"));
    }

    @Test
    public void termsWithoutNewsTurnGamePushOffAndWithNewsOn() throws Exception {
        // The same steps run for both choices, and only the news flag, the third value, is
        // expected to differ.
        for (String choice : new String[]{"Agree to the required terms", "Agree to all"}) {
            ZalvovanS.ShowTermsOfServiceView();
            Launcher.await(() -> Launcher.topWebView() != null);
            // The choice is made before sign-in, so sign-in picks up the push setting it leaves.
            Launcher.click(choice);
            signIn();
            String allowed = call(ZalvovanS::GetAllowPushNotification, "OnGetAllowPushNotification");
            assertTrue(allowed, allowed.startsWith("OnGetAllowPushNotification(true, true, " + choice.equals("Agree to all") + ","));
        }
    }

    @Test
    public void aDetectedNotifyIsPassedOnAndKept() {
        ZalvovanS.OnDetectNotify(4, "https://example.com/update");
        // Checked without waiting, so OnDetectNotify is expected to call back on the same thread.
        assertEquals("OnDetectNotifyEvent(4, https://example.com/update)", Engine.last("OnDetectNotifyEvent"));
        // Only bits 8 and 16 are masked and expected set after a notify with 4. Other bits may
        // hold anything.
        assertEquals(8 | 16, ZalvovanS.GetDetectNotifyCode() & (8 | 16));
    }
}
