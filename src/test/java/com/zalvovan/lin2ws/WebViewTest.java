package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.AppEvents;
import com.zalvovan.Session;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChinaRNAuth;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.Notice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final List<String> events = new ArrayList<>();

    @Before
    public void signIn() {
        Session.createSession(Launcher.launch());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
    }

    private void show(WebView webView) {
        webView.listener((state, result) -> events.add(state + " " + result.getResultCode())).show();
        Launcher.await(() -> !events.isEmpty());
    }

    @Test
    public void contentsPagesOpenAndCloseWithTheirListenerTold() throws Exception {
        Contents[] pages = {new Notice.Intro(), new Notice.InGame(), new Forum.Official(), new Forum.Guild("Aden Knight")};
        String[] titles = {"Notice: intro", "Notice: ingame", "Forum: official", "Forum: guild of Aden Knight"};
        for (int i = 0; i < pages.length; i++) {
            events.clear();
            show(WebView.contents(pages[i]));
            assertTrue(Launcher.topPage().contains(titles[i]));
            Launcher.click("Close");
            assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
            assertNull(Launcher.topWebView());
        }
    }

    @Test
    public void aPageByUrlGrantsItsReward() throws Exception {
        AtomicBoolean rewarded = new AtomicBoolean();
        AppEvents.setRewardListener(() -> rewarded.set(true));
        show(WebView.contents(Launcher.server.url() + "/guide"));
        Launcher.click("Get the reward");
        Launcher.click("Close");
        assertEquals(List.of("OPENED 0", "REWARDED 0", "CLOSED 0"), events);
        assertTrue(rewarded.get());
    }

    @Test
    public void termsReturnTheConsentAndTheServerKeepsIt() throws Exception {
        AtomicReference<Map<String, Boolean>> agreements = new AtomicReference<>();
        AtomicInteger closedCode = new AtomicInteger(-1);
        TermsOfService.show(new TermsListener() {
            public void onOpened() {}
            public void onFailed(int code, String message, Object cause) {}
            public void onClosed(int code, String message, Map<String, Boolean> map) {
                closedCode.set(code);
                agreements.set(map);
            }
        });
        Launcher.await(() -> Launcher.topWebView() != null);
        Launcher.click("Agree to the required terms");
        assertEquals(0, closedCode.get());
        assertEquals(Map.of("game_news_and_offers_ko", false), agreements.get());

        AtomicInteger status = new AtomicInteger(-1);
        Launcher.await(() -> !Launcher.server.terms.isEmpty());
        TermsOfService.getSingleTermsStatus("game_news_and_offers_ko", (code, message, term, s) -> status.set(s));
        Launcher.await(() -> status.get() >= 0);
        assertEquals(0, status.get());
    }

    @Test
    public void aCloseLinkWithAnUnreadableCodeStillCloses() {
        show(WebView.contents(Launcher.server.url() + "/guide"));
        android.webkit.WebView page = Launcher.webView();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovan://nmwebview/close?resultCode=none"));
        assertEquals(List.of("OPENED 0", "CLOSED 0"), events);
    }

    @Test
    public void aPageWithNoActivityFails() {
        Launcher.launch().finish();
        show(WebView.contents(Launcher.server.url() + "/guide"));
        assertEquals(List.of("FAILED " + WebViewResult.RESULT_CODE_ACTIVITY_NOT_AVAILABLE), events);
    }

    @Test
    public void aRealNameCheckWithoutAGameTokenFails() throws Exception {
        Session.getInstance().resetSession();
        AtomicReference<WebViewResult> checked = new AtomicReference<>();
        ChinaRNAuth.checkAuthentication((result, authData) -> checked.set(result));
        assertFalse(checked.get().isSuccess());
    }
}
