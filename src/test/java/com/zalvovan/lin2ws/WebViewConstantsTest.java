/*
 * Removes noticeUrl from the constants Launcher.server serves, then creates a session, signs in
 * and shows the intro notice. The listener must receive FAILED with RESULT_CODE_EMPTY_URL. The
 * state reference doubles as the completion flag, so the result is read only after the state is
 * set.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Session;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** A session whose constants lack a page, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class WebViewConstantsTest {
    @Test
    public void aPageMissingFromTheConstantsFails() {
        // Removed before the session is created and signs in, so both run without that constant.
        Launcher.server.constants.remove("noticeUrl");
        Session.createSession(Launcher.launch());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
        AtomicReference<WebViewState> state = new AtomicReference<>();
        AtomicReference<WebViewResult> result = new AtomicReference<>();
        WebView.contents(new Notice.Intro()).listener((s, r) -> {
            state.set(s);
            result.set(r);
        }).show();
        Launcher.await(() -> state.get() != null);
        assertEquals(WebViewState.FAILED, state.get());
        assertEquals(WebViewResult.RESULT_CODE_EMPTY_URL, result.get().getResultCode());
    }
}
