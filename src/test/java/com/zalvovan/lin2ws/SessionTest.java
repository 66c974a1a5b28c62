/*
 * Tests sign-in and session state against Launcher.server, creating a session on a fresh launch
 * before each test. signIn is a package-visible helper, used by the other test classes, that turns
 * callback-based sign-in into a blocking call. The tests cover token renewal on a repeated sign-in
 * and the code and HTTP status of a refused sign-in. They also cover world changes reported
 * through AuthDataManager, reset followed by sign-in to the same player, and a UI location that
 * fails.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Session session;

    /**
     * Stores the Result from the callback and waits until it is non-null before returning it.
     */
    static Result signIn(Session session) {
        AtomicReference<Result> result = new AtomicReference<>();
        session.signIn(result::set);
        Launcher.await(() -> result.get() != null);
        return result.get();
    }

    @Before
    public void createSession() {
        // Cleared before launching because aRefusedSignInReportsTheServerStatus turns refusal on
        // and leaves it on.
        Launcher.server.refuse = false;
        assertTrue(Session.createSession(Launcher.launch()));
        session = Session.getInstance();
    }

    @Test
    public void theDeviceSignsInToItsPlayerWithAFreshToken() {
        assertTrue(signIn(session).isSuccess());
        String player = session.getPlayerID();
        String token = session.getGameToken();
        // The token held by the session must be the one the server stored for that player.
        assertEquals(token, Launcher.server.players.get(player).gameToken);

        assertTrue(signIn(session).isSuccess());
        assertEquals(player, session.getPlayerID());
        // A second sign-in keeps the player but must bring a token different from the first.
        assertNotEquals(token, session.getGameToken());
    }

    @Test
    public void aRefusedSignInReportsTheServerStatus() {
        // A first sign-in succeeds, so the failure asserted below happens on a session that was
        // already signed in.
        assertTrue(signIn(session).isSuccess());
        Launcher.server.refuse = true;
        Result result = signIn(session);
        assertEquals(65538, result.getCode());
        assertEquals(503, result.getHttpStatusCode());
    }

    @Test
    public void worldChangesReachTheAuthDataAndResetForgetsThePlayer() {
        signIn(session);
        String player = session.getPlayerID();
        List<String> changed = new ArrayList<>();
        // The listener receives keys, values and old values; only keys are collected, so setWorld
        // followed by removeWorld yields worldID twice.
        AuthDataManager.INSTANCE.addListener((keys, values, old) -> {
            changed.addAll(keys);
            return kotlin.Unit.INSTANCE;
        });
        session.setWorld("w1");
        assertEquals("w1", session.getWorld());
        session.removeWorld();
        assertNull(session.getWorld());
        assertEquals(List.of("worldID", "worldID"), changed);

        // After reset the player id is null, yet signing in again must return the same player.
        session.resetSession();
        assertNull(session.getPlayerID());
        assertTrue(signIn(session).isSuccess());
        assertEquals(player, session.getPlayerID());
    }

    @Test
    public void aLocationNoPluginHoldsFails() {
        AtomicBoolean failed = new AtomicBoolean();
        // failed is read right after show with no wait, so onFailed must be called before show
        // returns for location 9999.
        UIView.show(9999, new UIView.UIViewListener() {
            public void onOpened() {}
            public void onClosed() {}
            public void onFailed() { failed.set(true); }
            public void onRewarded() {}
        });
        assertTrue(failed.get());
    }
}
