/*
 * Tests linking a Play Games account to the signed-in session through the GooglePlus channel.
 * PlayGames.signInAs sets the account the client will report. connect runs connectToChannel and
 * keeps the offered options in a field. The server's channel "5" bindings show which player owns
 * each account. Some tests bind an account to another player first to reach the options path, then
 * pick UPDATE or LOAD.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.log.CommonLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private Session session;

    @Before
    public void signIn() {
        Session.createSession(Launcher.launch());
        session = Session.getInstance();
        assertTrue(SessionTest.signIn(session).isSuccess());
    }

    /**
     * Set by each connect callback, and read by the option tests after connect returns.
     */
    private List<Session.ChannelConnectOption> options;

    private Result connect(String account) {
        PlayGames.signInAs(account);
        AtomicReference<Result> result = new AtomicReference<>();
        session.connectToChannel("GooglePlus", (r, o) -> {
            options = o;
            result.set(r);
        });
        Launcher.await(() -> result.get() != null);
        return result.get();
    }

    private Map<String, String> bindings() {
        return Launcher.server.bindings("5");
    }

    @Test
    public void aNewAccountConnectsThenSignsInByItselfAndDisconnects() {
        // A fresh account binds to this player, and a log with I_LogId 1000 must then reach the
        // server.
        assertEquals(0, connect("g-100").getCode());
        assertEquals(session.getPlayerID(), bindings().get("g-100"));
        assertEquals("g-100", session.getChannelID("GooglePlus"));
        Launcher.await(() -> Launcher.server.logs.stream().anyMatch(log -> log.optInt("I_LogId") == 1000));

        List<String> channelSignIns = new ArrayList<>();
        // Signing in again must reconnect the bound channel without being asked, reported once as
        // GooglePlus with code 0.
        session.setChannelSignInListener((result, channel) -> channelSignIns.add(channel + " " + result.getCode()));
        assertTrue(SessionTest.signIn(session).isSuccess());
        Launcher.await(() -> !channelSignIns.isEmpty());
        assertEquals(List.of("GooglePlus 0"), channelSignIns);

        AtomicReference<Result> disconnected = new AtomicReference<>();
        session.disconnectFromChannel("GooglePlus", disconnected::set);
        // There is no await here: the disconnect result must already be set when
        // disconnectFromChannel returns.
        assertTrue(disconnected.get().isSuccess());
        assertNull(session.getChannelID("GooglePlus"));
    }

    @Test
    public void anAccountOfAnotherPlayerOffersOptionsAndMovesHere() {
        bindings().put("g-200", Launcher.server.newPlayer("OTHERPLAYER00001").playerID);
        // An account bound to another player returns 327682 and offers LOAD, UPDATE and CANCEL in
        // that order. UPDATE, at index 1, then moves the binding to this player.
        assertEquals(327682, connect("g-200").getCode());
        assertEquals(List.of(Session.ChannelConnectOptionType.LOAD, Session.ChannelConnectOptionType.UPDATE, Session.ChannelConnectOptionType.CANCEL),
                options.stream().map(Session.ChannelConnectOption::getType).collect(java.util.stream.Collectors.toList()));

        AtomicReference<Result> selected = new AtomicReference<>();
        session.selectChannelConnectOption(options.get(1), selected::set);
        Launcher.await(() -> selected.get() != null);
        assertTrue(selected.get().isSuccess());
        assertEquals(session.getPlayerID(), bindings().get("g-200"));
    }

    @Test
    public void loadingTheOtherPlayerSwitchesTheSession() {
        bindings().put("g-300", Launcher.server.newPlayer("OTHERPLAYER00002").playerID);
        connect("g-300");
        // A world is set first so the test can see that loading the other player clears it. It
        // must be gone from the stored auth data and show as an empty I_World.
        session.setWorld("w-3");
        AtomicReference<Result> selected = new AtomicReference<>();
        session.selectChannelConnectOption(options.get(0), selected::set);
        Launcher.await(() -> selected.get() != null);
        assertTrue(selected.get().isSuccess());
        assertEquals("OTHERPLAYER00002", session.getPlayerID());
        assertNull(AuthDataManager.INSTANCE.getWorldID(RuntimeEnvironment.getApplication()));
        AtomicReference<String> log = new AtomicReference<>();
        CommonLog.getElements(log::set);
        Launcher.await(() -> log.get() != null);
        assertTrue(log.get().contains("\"I_World\":\"\""));
        assertTrue(log.get().contains("\"I_PID\":\"OTHERPLAYER00002\""));
    }

    @Test
    public void aRefusedPlayGamesSignInFails() {
        // A null account makes the Play Games sign-in fail, and connect yields 196609.
        assertEquals(196609, connect(null).getCode());
    }
}
