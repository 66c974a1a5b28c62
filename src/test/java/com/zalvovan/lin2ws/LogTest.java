/*
 * Checks the common log that the game gets through the ZalvovanS bridge, and the game logs the
 * server receives. Each test launches the Activity, then creates a session and signs in through
 * BridgeTest.call, which waits for the named callback. The recorded OnSignInSuccess call carries
 * the common log as JSON after its first argument. Game logs are looked up in the server's list by
 * I_LogId.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.engine.Engine;
import com.zalvovan.log.CommonLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import gameserver.GameServer;

/** The common log as the game gets it: created session, then sign-in, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.ZalvovanSNatives.class}, instrumentedPackages = "com.zalvovan.lin2ws.ZalvovanS")
public class LogTest {
    private final GameServer server = Launcher.server;

    @Before
    public void signIn() {
        // refuse is a field of the shared server, so it is cleared before signing in in case a
        // test left it set.
        server.refuse = false;
        GameActivity activity = Launcher.launch();
        BridgeTest.call(() -> ZalvovanS.CreateSession(activity), "OnSessionCreated");
        BridgeTest.call(ZalvovanS::SignIn, "OnSignInSuccess");
    }

    /** The common log handed to the last OnSignInSuccess. */
    private static JSONObject signedInLog() throws Exception {
        String call = Engine.last("OnSignInSuccess");
        // A recorded call looks like OnSignInSuccess(x, {...}). The JSON is cut from just after
        // the first ", " up to, but not including, the closing ")".
        return new JSONObject(call.substring(call.indexOf(", ") + 2, call.length() - 1));
    }

    /** The player's own values that the sign-in brought. */
    private static void assertSignedInPlayer(JSONObject log) throws Exception {
        SessionImpl session = SessionImpl.getInstance();
        assertEquals(session.getPlayerID(), log.getString("I_PID"));
        // I_TID is the player id with a T prepended.
        assertEquals("T" + session.getPlayerID(), log.getString("I_TID"));
        assertEquals(session.getClientIP(), log.getString("I_ConnectIP"));
        assertEquals(session.getCity(), log.getString("I_City"));
        // City must be non-empty so that the equality above cannot pass on two empty values.
        assertTrue(!session.getCity().isEmpty());
    }

    private JSONObject gameLog(int logId) {
        // Returns the first log with that id, or null. It reads under the list's lock because the
        // server may add logs while the test reads.
        synchronized (server.logs) {
            for (JSONObject log : server.logs) if (log.optInt("I_LogId") == logId) return log;
        }
        return null;
    }

    @Test
    public void gameLogsReachTheServerWithTheCommonLog() throws Exception {
        assertSignedInPlayer(signedInLog());
        HashMap<String, Object> desc = new HashMap<>();
        desc.put("item", "sword");
        ZalvovanS.SendGameLog(101, 1, "char-1", desc);
        // A null character id is sent, and it must arrive as "0" in I_PCSeq.
        ZalvovanS.SendGameLog(102, 2, null, null);
        Launcher.await(() -> gameLog(101) != null && gameLog(102) != null);

        JSONObject first = gameLog(101);
        assertEquals("char-1", first.getString("I_PCSeq"));
        assertEquals("sword", first.getJSONObject("I_LogDes").getString("item"));
        assertSignedInPlayer(first);
        assertEquals("0", gameLog(102).getString("I_PCSeq"));
    }

    @Test
    public void aResetSessionSignsInAnewWithoutTheOldWorld() throws Exception {
        // The world set before the reset must not carry over, so I_World comes back as an empty
        // string after signing in anew.
        ZalvovanS.SetWorldId("w-7");
        ZalvovanS.ResetSession();
        BridgeTest.call(ZalvovanS::SignIn, "OnSignInSuccess");
        JSONObject log = signedInLog();
        assertSignedInPlayer(log);
        assertEquals("", log.getString("I_World"));
    }

    @Test
    public void elementsAndTheUpdatedEventFollowTheCaches() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        // Putting a value in LogExtensionCache must fire the updated listener. The same value must
        // then appear in getElements alongside the session's player id.
        CommonLog.setCommonLogEventListener(updates::incrementAndGet);
        LogExtensionCache.getInstance().put("I_NMCharacterID", "c-9");
        Launcher.await(() -> updates.get() > 0);

        AtomicReference<String> elements = new AtomicReference<>();
        CommonLog.getElements(elements::set);
        Launcher.await(() -> elements.get() != null);
        JSONObject json = new JSONObject(elements.get());
        assertEquals("c-9", json.getString("I_NMCharacterID"));
        assertEquals(Session.getInstance().getPlayerID(), json.getString("I_PID"));
    }

    @Test
    public void aLogRefusedByTheServerIsSentAgain() throws Exception {
        server.refuse = true;
        CommonLog.sendGameLog(103, 1, "c", null);
        // For 500 ms the server refuses, and nothing may be stored. Once refusal ends, the same
        // log must arrive with I_RetryCount 1.
        long refusedUntil = System.currentTimeMillis() + 500;
        Launcher.await(() -> System.currentTimeMillis() > refusedUntil);
        assertEquals(null, gameLog(103));
        server.refuse = false;
        Launcher.await(() -> gameLog(103) != null);
        assertEquals(1, gameLog(103).getInt("I_RetryCount"));
    }
}
