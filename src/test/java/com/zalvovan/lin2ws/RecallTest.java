/*
 * Checks that a player recalled through Play Games survives a reinstall. The first sign-in with
 * account g-1 must leave the player at Launcher.server under recall-g-1. reinstall then clears the
 * stored auth data and resets the SessionImpl singleton, and the next sign-in must return the same
 * player with a new device key. After a further reinstall with no Play Games account, sign-in must
 * yield a different player.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Play Games Recall across a reinstall, from the first launch, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {
    /**
     * Creates a session on a fresh launch, signs in and returns the player id; after reinstall the
     * same SessionImpl instance is reused.
     */
    private static String launchAndSignIn() {
        Session.createSession(Launcher.launch());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
        return Session.getInstance().getPlayerID();
    }

    /** A reinstall: the app's data is gone, and the next launch creates its session anew. */
    private static void reinstall() throws Exception {
        // Deleting the nm_auth_data preferences removes what the kit stored from the earlier
        // sign-in.
        RuntimeEnvironment.getApplication().deleteSharedPreferences("nm_auth_data");
        // created and status are private to SessionImpl, so reflection sets them back to false and
        // NONE; the next createSession and sign-in then start from a first-launch state.
        Field created = SessionImpl.class.getDeclaredField("created");
        Field status = SessionImpl.class.getDeclaredField("status");
        created.setAccessible(true);
        status.setAccessible(true);
        created.set(SessionImpl.getInstance(), false);
        status.set(SessionImpl.getInstance(), SessionStatus.NONE);
    }

    @Test
    public void aReinstalledDeviceSignsInAsItsRecalledPlayer() throws Exception {
        PlayGames.signInAs("g-1");
        String player = launchAndSignIn();
        // The recall entry appears asynchronously, so the test waits until the server maps
        // recall-g-1 to the player before reinstalling.
        Launcher.await(() -> player.equals(Launcher.server.recall.get("recall-g-1")));
        String firstDeviceKey = SessionImpl.getInstance().getDeviceKey();

        reinstall();
        assertEquals(player, launchAndSignIn());
        // The player is recovered, but the device key must differ from the one before the data was
        // deleted.
        assertNotEquals(firstDeviceKey, SessionImpl.getInstance().getDeviceKey());

        reinstall();
        // With no signed-in account, the recall entry for g-1 cannot be used, so the assertion
        // expects a new player.
        PlayGames.signInAs(null);
        assertNotEquals(player, launchAndSignIn());
    }
}
