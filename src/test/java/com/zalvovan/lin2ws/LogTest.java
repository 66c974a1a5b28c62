package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Session;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.log.CommonLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final GameServer server = Launcher.server;

    @Before
    public void signIn() {
        server.refuse = false;
        Session.createSession(Launcher.launch());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
    }

    private JSONObject gameLog(int logId) {
        synchronized (server.logs) {
            for (JSONObject log : server.logs) if (log.optInt("I_LogId") == logId) return log;
        }
        return null;
    }

    @Test
    public void gameLogsReachTheServerWithTheCommonLog() throws Exception {
        Map<String, Object> desc = new HashMap<>();
        desc.put("item", "sword");
        CommonLog.sendGameLog(101, 1, "char-1", desc);
        CommonLog.sendGameLog(102, 2, null, null);
        Launcher.await(() -> gameLog(101) != null && gameLog(102) != null);

        JSONObject first = gameLog(101);
        assertEquals("char-1", first.getString("I_PCSeq"));
        assertEquals("sword", first.getJSONObject("I_LogDes").getString("item"));
        assertEquals(Session.getInstance().getPlayerID(), first.getString("I_PID"));
        assertEquals("0", gameLog(102).getString("I_PCSeq"));
    }

    @Test
    public void elementsAndTheUpdatedEventFollowTheCaches() throws Exception {
        AtomicInteger updates = new AtomicInteger();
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
        long refusedUntil = System.currentTimeMillis() + 500;
        Launcher.await(() -> System.currentTimeMillis() > refusedUntil);
        assertEquals(null, gameLog(103));
        server.refuse = false;
        Launcher.await(() -> gameLog(103) != null);
        assertEquals(1, gameLog(103).getInt("I_RetryCount"));
    }
}
