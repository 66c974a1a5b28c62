/*
 * Checks the order sign-in depends on. A sign-in before any session exists reports 196610, and
 * Session.getInstance stays null. Once a session is created while Launcher.server refuses, sign-in
 * fails with 65538; after refusal is turned off, it succeeds on the same session.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The session's first steps, in a JVM of their own. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    @Test
    public void signInWaitsForTheSessionAndItsConstants() {
        AtomicReference<Result> early = new AtomicReference<>();
        // early is read right after signIn returns, with no wait, so this assertion needs the
        // callback to have run synchronously.
        SessionImpl.getInstance().signIn(early::set);
        assertEquals(196610, early.get().getCode());
        assertNull(Session.getInstance());

        Launcher.server.refuse = true;
        assertTrue(Session.createSession(Launcher.launch()));
        assertEquals(65538, SessionTest.signIn(Session.getInstance()).getCode());

        Launcher.server.refuse = false;
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
    }
}
