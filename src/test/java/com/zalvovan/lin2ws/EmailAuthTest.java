/*
 * Drives the email-auth flows end to end under Robolectric: each test launches the game Activity,
 * signs a session in, then runs an EmailAuth request and answers its pages by following links in
 * the top web view. Results come back through a callback into an AtomicReference. The test polls
 * it with Launcher.await, which also runs the main looper so queued work can finish. Expected keys
 * and tokens are read from Launcher.server, so they are compared with what the server recorded.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.EmailAuth;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EmailAuthTest {
    @Before
    public void signIn() {
        Session.createSession(Launcher.launch());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
        // Launcher.server is static and outlives each test, so any EmailAuth channel left bound is
        // dropped before the test starts. The empty callback means the result is not checked.
        Session.getInstance().disconnectFromChannel("EmailAuth", result -> { });
    }

    /** Runs an action; the player's clicks on its pages follow. */
    private static AtomicReference<Response> execute(int action, String... clicks) throws Exception {
        AtomicReference<Response> response = new AtomicReference<>();
        Request request = new Request();
        request.action = action;
        request.callback = response::set;
        // execute must return 1 here; any other value fails the test before a page is clicked.
        assertEquals(1, EmailAuth.execute(request));
        for (String click : clicks) {
            Launcher.await(() -> Launcher.topWebView() != null);
            Launcher.click(click);
        }
        // The wait comes after the clicks because the callback may fire only once the last page's
        // link is followed.
        Launcher.await(() -> response.get() != null);
        return response;
    }

    @Test
    public void authenticateThenSignInSilentlyWithTheStoredToken() throws Exception {
        Response first = execute(EmailAuth.AUTHENTICATE, "Sign in", "Continue").get();
        assertEquals(0, first.resultCode);
        String userKey = (String) first.resultData.get("userKey");
        assertEquals(Launcher.server.emailAccounts.get("player@example.com").userKey, userKey);
        assertTrue(EmailAuth.getToken().isSessionValid());

        // No clicks are passed, so a page here would time out. With the token stored by the first
        // run, authenticate must finish silently for the same userKey yet hand out a different
        // accessToken.
        Response again = execute(EmailAuth.AUTHENTICATE).get();
        assertEquals(0, again.resultCode);
        assertEquals(userKey, again.resultData.get("userKey"));
        assertNotEquals(first.resultData.get("accessToken"), again.resultData.get("accessToken"));
    }

    @Test
    public void aCancelledLoginIsTheUsersCancel() throws Exception {
        // Clicking Cancel on the first page must yield -2021004 as the result code.
        assertEquals(-2021004, execute(EmailAuth.AUTHENTICATE, "Cancel").get().resultCode);
    }

    @Test
    public void accountSettingsAndTheRecoveryDialog() throws Exception {
        // Signs in first so that the settings page and the recovery flow have an account to work
        // on.
        execute(EmailAuth.AUTHENTICATE, "Sign in", "Continue");
        assertEquals(0, execute(EmailAuth.ACCOUNT_SETTING, "Close").get().resultCode);

        // The request is built by hand rather than through execute because a native dialog comes
        // first and must be confirmed before any web view opens.
        AtomicReference<Response> response = new AtomicReference<>();
        Request request = new Request();
        request.action = EmailAuth.SET_RECOVERY_EMAIL;
        request.callback = response::set;
        EmailAuth.execute(request);
        android.app.Dialog dialog = UIViewTest.dialog();
        UIViewTest.click(dialog, "nm_email_auth_recovery_confirm");
        Launcher.await(() -> Launcher.topWebView() != null);
        String token = Launcher.server.emailAccounts.get("player@example.com").accessToken;
        // Instead of clicking, the test loads the recovery URL itself with the account's token and
        // a URL-encoded address (%40 is the at sign). The server must then store that address as
        // subMailAddress.
        Launcher.webView().loadUrl(Launcher.server.url() + "/emailauth/recovery?accessToken=" + token + "&email=mine%40example.org");
        Launcher.click("Close");
        Launcher.await(() -> response.get() != null);
        assertEquals(0, response.get().resultCode);
        assertEquals("mine@example.org", Launcher.server.emailAccounts.get("player@example.com").subMailAddress);

        // Once the recovery address is set, a second request returns -2023401 with no page
        // clicked.
        assertEquals(-2023401, execute(EmailAuth.SET_RECOVERY_EMAIL).get().resultCode);
    }

    @Test
    public void aV1CallChecksTheAddressItself() throws Exception {
        // A malformed mailAddress must be refused with -2011036 on the client: the server's
        // request log must hold no path containing /v1/.
        Request request = new Request();
        request.action = EmailAuth.GET_USER;
        request.params.put("mailAddress", "not-an-address");
        AtomicReference<Response> response = new AtomicReference<>();
        request.callback = response::set;
        EmailAuth.execute(request);
        Launcher.await(() -> response.get() != null);
        assertEquals(-2011036, response.get().resultCode);
        assertTrue(Launcher.server.requests.stream().noneMatch(r -> r.contains("/v1/")));
    }

    @Test
    public void theChannelConnectsToThePlayerAndDisconnects() throws Exception {
        Session session = Session.getInstance();
        AtomicReference<Result> connected = new AtomicReference<>();
        // Connecting the channel opens the sign-in pages itself, so the test clicks through them
        // and then waits for the callback.
        session.connectToChannel("EmailAuth", (result, options) -> connected.set(result));
        Launcher.await(() -> Launcher.topWebView() != null);
        Launcher.click("Sign in");
        Launcher.click("Continue");
        Launcher.await(() -> connected.get() != null);
        assertEquals(0, connected.get().getCode());
        String userKey = Launcher.server.emailAccounts.get("player@example.com").userKey;
        // The server's bindings for channel "20" must map the account's userKey to this session's
        // player, and the session must report that userKey as its channel id.
        assertEquals(session.getPlayerID(), Launcher.server.bindings("20").get(userKey));
        assertEquals(userKey, session.getChannelID("EmailAuth"));

        AtomicReference<Result> disconnected = new AtomicReference<>();
        session.disconnectFromChannel("EmailAuth", disconnected::set);
        Launcher.await(() -> disconnected.get() != null);
        assertTrue(disconnected.get().isSuccess());
        assertEquals(null, session.getChannelID("EmailAuth"));
    }
}
