package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.epicgames.ue4.GameActivity;
import com.kochava.base.Tracker;
import com.singular.sdk.Singular;
import com.zalvovan.engine.Engine;
import com.zalvovan.lin2ws.lge.LGDualDisplayManager;
import com.zalvovan.lineageII.Appsflyer;
import com.zalvovan.tas.expansion.TasExpansion;
import com.zalvovan.tas.loader.TasLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import nmss.app.NmssSa;
import nmss.app.network.NmssNetworkClient;

/** The game's other bridges, called as the native game calls them, read from the engine's side and the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.ZalvovanSNatives.class, Engine.ADNatives.class, Engine.AquaNatives.class, Engine.PermissionNatives.class,
        Engine.UxBatteryEventListenerNatives.class, Engine.UxNetworkEventManagerNatives.class, Engine.LGDualDisplayManagerNatives.class},
        instrumentedPackages = {"com.zalvovan.lin2ws.ZalvovanS", "com.zalvovan.lin2ws.AD", "com.zalvovan.lin2ws.Aqua",
                "com.zalvovan.lin2ws.Permission", "com.zalvovan.lin2ws.Ux", "com.zalvovan.lin2ws.lge"})
public class GameBridgesTest {
    private GameActivity activity;

    @Before
    public void launch() {
        Engine.calls.clear();
        activity = Launcher.launch();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> callsOf(String name) {
        synchronized (Engine.calls) {
            return Engine.calls.stream().filter(call -> call.startsWith(name + "(")).collect(java.util.stream.Collectors.toList());
        }
    }

    @Test
    public void aRewardedVideoReportsItsRewardOnceAndIsIgnoredBeforeInitialisation() {
        AD.PlayVideoAD("Main");
        idle();
        assertEquals("[]", Engine.calls.toString());

        AD.Initialize(activity, "app-key", "tracking-key");
        Launcher.await(AD::IsRewardedVideoAvailable);
        AD.PlayVideoAD("Main");
        idle();
        assertEquals("[OnVideoLog(onRewardedVideoAdOpened, 0, ), OnVideoLog(onRewardedVideoAdRewarded, 0, ), "
                + "OnVideoLog(onRewardedVideoAdClosed, 0, ), OnVideoADResult(true)]", Engine.calls.toString());

        Engine.calls.clear();
        AD.ADRewardFixed();
        AD.PlayVideoAD("Main");
        idle();
        assertEquals(Arrays.asList("OnVideoADResult(true)"), callsOf("OnVideoADResult"));
    }

    @Test
    public void trackersSendTheMappedEventsOnly() {
        Kochava.Initialize(activity, "guid");
        Singuler.Initialize(activity, "api-key", "secret");
        Appsflyer.Initialize(activity, "dev-key", false);
        idle();
        Tracker.events.clear();
        Singular.events.clear();
        AppsFlyerLib.getInstance().events.clear();

        Kochava.Login("P1");
        Kochava.SendLevelUp("P1", 30);
        Kochava.SendLevelUp("P1", 31);
        Kochava.SendEpisodeClear("P1", 1, 8);
        Kochava.SendEpisodeClear("P1", 1, 5);
        Singuler.SendLogin("P1");
        Singuler.SendLevelUp("P1", 30);
        Singuler.SendLevelUp("P1", 31);
        Singuler.SendEpisodeClear("P1", 1, 5);
        Singuler.SendEpisodeClear("P1", 1, 8);
        Appsflyer.SendLogin("P1");
        Appsflyer.SendLevelUp("P1", 530);
        Appsflyer.SendLevelUp("P1", 531);
        idle();

        assertEquals("[Check_in {\"user_id\":\"P1\"}, character_level {\"user_id\":\"P1\",\"level\":30}, lv30 {\"user_id\":\"P1\"}, "
                + "character_level {\"user_id\":\"P1\",\"level\":31}, episode_1_8_clear {\"user_id\":\"P1\"}]", Tracker.events.toString());
        assertEquals("[Check_in {\"user_id\":\"P1\"}, character_level {\"user_id\":\"P1\",\"level\":30}, lv30 {\"user_id\":\"P1\"}, "
                + "character_level {\"user_id\":\"P1\",\"level\":31}, episode_1_5_clear {\"user_id\":\"P1\"}]", Singular.events.toString());
        assertEquals("[Check_in {user_id=P1}, level_achieved_530 {user_id=P1}]", AppsFlyerLib.getInstance().events.toString());
    }

    @Test
    public void anEeaPlayersAppsFlyerConsentIsAskedThroughTheTerms() throws Exception {
        ZalvovanS.CreateSession(activity);
        Launcher.await(() -> Engine.last("OnSessionCreated") != null);
        ZalvovanS.SignIn();
        Launcher.await(() -> Engine.last("OnSignInSuccess") != null);
        String player = ZalvovanS.GetPlayerId();
        Launcher.server.players.get(player).countryCode = "DE";
        Engine.calls.clear();
        ZalvovanS.SignIn();
        Launcher.await(() -> Engine.last("OnSignInSuccess") != null);
        Appsflyer.Initialize(activity, "dev-key", false);
        idle();

        Appsflyer.SendZalvoVanSLogin(player);
        Launcher.await(() -> Launcher.webView() != null);
        assertTrue(Launcher.topPage().contains("Terms: consent_personalize_eu"));
        assertFalse(AppsFlyerLib.getInstance().started);
        Launcher.click("Disagree");
        Launcher.await(() -> AppsFlyerLib.getInstance().started);
        assertTrue(Appsflyer.bEEA);
        assertEquals("consent{gdpr=true, dataUsage=true, adsPersonalization=false, adStorage=false}",
                AppsFlyerLib.getInstance().consent.toString());
        assertTrue(AppsFlyerLib.getInstance().events.contains("login {user_id=" + player + "}"));
    }

    @Test
    public void permissionAnswersReachTheGame() {
        Permission.Request(activity, Manifest.permission.CAMERA);
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(Permission.REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("OnResult(false)", Engine.last("OnResult"));

        activity.onRequestPermissionsResult(Permission.REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("OnResult(true)", Engine.last("OnResult"));
        Permission.IsPermissionGranted(Manifest.permission.CAMERA);
        idle();
        assertEquals("OnIsPermissionGranted(false)", Engine.last("OnIsPermissionGranted"));
    }

    @Test
    public void deviceEventsReachTheGame() {
        UxNetworkEventManager.Init(activity);
        UxBatteryEventListener.Init(activity);
        Aqua.RunOnUiThread(activity, 42L);
        idle();
        assertEquals("OnRun(42)", Engine.last("OnRun"));

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertEquals("OnNetworkChanged(-1)", Engine.last("OnNetworkChanged"));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        int type = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType();
        assertEquals("OnNetworkChanged(" + type + ")", Engine.last("OnNetworkChanged"));

        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1)
                .putExtra(BatteryManager.EXTRA_SCALE, 3).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("OnBatteryChanged(2, 33.0)", Engine.last("OnBatteryChanged"));
    }

    @Test
    public void theSecurityClientGetsAndPostsToTheServer() {
        Launcher.server.route("GET /nmss/policy", r -> "policy-7");
        Launcher.server.route("POST /nmss/report", r -> r.param("detected"));
        ZalvovanSSecurity.Run("game-info");
        assertTrue(NmssSa.getInstObj().reports.contains("run game-info"));

        assertEquals("policy-7", new String(new NmssNetworkClient(Launcher.server.url() + "/nmss/policy", 2000).download()));
        assertNull(new NmssNetworkClient(Launcher.server.url() + "/nmss/none", 2000).download());
        assertEquals(200, new NmssNetworkClient(Launcher.server.url() + "/nmss/report", 2000).postForResponseCode("detected=speedhack"));
        assertEquals(0, new NmssNetworkClient("http://localhost:1/nmss/report", 2000).postForResponseCode("detected=speedhack"));
    }

    @Test
    public void withoutTheLgFeatureOnlyConnectionEventsAfterStartReachTheGame() {
        LGDualDisplayManager.Init(activity);
        assertFalse(LGDualDisplayManager.IsLGDualDisplayDevice());
        assertFalse(LGDualDisplayManager.IsLGDualDisplayConnection());
        LGDualDisplayManager.OpenYoutubeWithLGDualDisplay();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        LGDualDisplayManager.OnLGDualDisplayConnection(true);
        assertNull(Engine.last("OnLGDualDisplayConnectionNotify"));
        LGDualDisplayManager.Start();
        LGDualDisplayManager.OnLGDualDisplayConnection(true);
        assertEquals("OnLGDualDisplayConnectionNotify(true)", Engine.last("OnLGDualDisplayConnectionNotify"));
    }

    @Test
    public void tasLoadsOnlyTheExpansionTheManagerSendsAndTimesOutWithoutIt() throws Exception {
        activity.getIntent().putExtra("tas_enabled", true);
        assertFalse(TasLoader.getInstance().initialize(activity, new com.zalvovan.tas.OnMessageListener() {}));

        // The TAS manager, another app: it answers a content request with the expansion.
        HandlerThread manager = new HandlerThread("tasmanager");
        manager.start();
        IntentFilter request = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        request.addDataScheme("tascontent");
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")
                        .setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null))
                        .putExtra(Intent.EXTRA_STREAM, "expansion".getBytes()));
            }
        }, request, null, new Handler(manager.getLooper()));

        com.zalvovan.tas.OnMessageListener listener = new com.zalvovan.tas.OnMessageListener() {};
        // Sent by an app without the TAS manager's permission, the content is not loaded.
        assertFalse(TasLoader.getInstance().initialize(activity, listener));
        shadowOf(activity.getApplication()).grantPermissions("com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT");
        assertTrue(TasLoader.getInstance().initialize(activity, listener));
        assertEquals("v1.4.3", TasExpansion.sdkVersion);
        assertEquals(listener, TasExpansion.listener);
        TasLoader.getInstance().postMessage(3, "hello");
        assertEquals("3 hello", TasExpansion.messages.get(0));
    }
}
