package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.gamereview.ReviewDialog;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

@RunWith(RobolectricTestRunner.class)
public class UIViewTest {
    final List<String> events = new ArrayList<>();

    UIView.UIViewListener listener() {
        return new UIView.UIViewListener() {
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        };
    }

    @Before
    public void signIn() {
        Session.createSession(Launcher.launch());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
    }

    static Dialog dialog() {
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, String idName) {
        int id = dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName());
        View view = dialog.findViewById(id);
        assertTrue(idName, view != null && view.isShown());
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Dialog askForReview() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.lin2ws"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        UIView.show(600, listener());
        return dialog();
    }

    @Test
    public void aMarketReviewIsRewarded() {
        Dialog ask = askForReview();
        click(ask, "nm_gamereview_market");
        GameActivity activity = GameActivity.Get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Dialog reward = dialog();
        assertTrue(reward != ask);
        click(reward, "nm_gamereview_confirm");
        assertEquals(List.of("opened", "rewarded", "closed"), events);
    }

    @Test
    public void aSentOpinionIsRewarded() throws Exception {
        Dialog ask = askForReview();
        click(ask, "nm_gamereview_opinion");
        Launcher.await(() -> Launcher.topWebView() != null);
        Launcher.click("Send");
        Dialog reward = dialog();
        assertTrue(reward != ask);
        click(reward, "nm_gamereview_confirm");
        assertEquals(List.of("opened", "closed"), events);
    }

    @Test
    public void aFailedMarketReviewShowsTheError() {
        click(askForReview(), "nm_gamereview_market");
        GameActivity activity = GameActivity.Get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        click(dialog(), "nm_gamereview_error_confirm");
        assertEquals(List.of("opened", "closed"), events);
    }

    @Test
    public void theCouponPageRewardsAndClosesByItsDeepLink() throws Exception {
        UIView.show(100, listener());
        dialog();
        assertTrue(Launcher.topPage().contains("Coupon"));
        Launcher.click("Use");
        Launcher.click("Close");
        assertEquals(List.of("opened", "rewarded", "closed"), events);
    }

    @Test
    public void eachCustomerSupportPageOpensAndCloses() throws Exception {
        String[] pages = {"home", "faq", "consult", "guide", "myList"};
        for (int i = 0; i < pages.length; i++) {
            events.clear();
            UIView.show(401 + i, listener());
            Dialog dialog = dialog();
            assertTrue(Launcher.topPage().contains("Customer support: " + pages[i] + " of " + Session.getInstance().getPlayerID()));
            click(dialog, "nm_customersupport_close");
            assertEquals(List.of("opened", "closed"), events);
        }
    }

    @Test
    public void pasteHandsTheClipboardOnlyToTheDialogsOwnSite() {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "GIFT-1234"));
        String paste = "nm" + Configuration.getGameCode() + "://nmwebview/paste?callback=pasted";
        UIView.show(401, listener());
        dialog();
        android.webkit.WebView support = Launcher.webView();
        ReviewDialog review = new ReviewDialog(GameActivity.Get(), 0, Launcher.server.url() + "/review",
                new GameReviewViewConfiguration.Builder().build(), listener());
        android.webkit.WebView reviewPage = new android.webkit.WebView(GameActivity.Get());
        reviewPage.loadUrl(Launcher.server.url() + "/review/write");
        Map<android.webkit.WebView, BiPredicate<android.webkit.WebView, String>> pages =
                Map.of(support, shadowOf(support).getWebViewClient()::shouldOverrideUrlLoading, reviewPage, review::checkUrlLoading);
        pages.forEach((page, open) -> {
            open.test(page, paste);
            assertEquals("javascript:pasted(\"GIFT-1234\")", shadowOf(page).getLastLoadedUrl());
            page.loadUrl("https://elsewhere.example/");
            open.test(page, paste);
            assertEquals("https://elsewhere.example/", shadowOf(page).getLastLoadedUrl());
        });
    }

    @Test
    public void promotionsShowByLocationAndKeepNotToday() throws Exception {
        Launcher.server.addPromotion(71, 2);
        Launcher.server.addPromotion(72, 3);
        UIView.show(2, listener());
        Dialog dialog = dialog();
        assertTrue(Launcher.topPage().contains("Promotion 71"));
        click(dialog, "nm_webview_not_show_today_checkbox");
        click(dialog, "nm_webview_close");
        assertEquals(List.of("opened", "closed"), events);
        assertEquals(Promotion.VERSION, PromotionDataManager.getVersion(dialog.getContext()));

        events.clear();
        UIView.show(3, listener());
        dialog = dialog();
        assertTrue(Launcher.topPage().contains("Promotion 72"));
        click(dialog, "nm_webview_close");
        assertEquals(List.of("opened", "closed"), events);

        events.clear();
        UIView.show(2, listener());
        Launcher.await(() -> !events.isEmpty());
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void aViewWhoseServerIsDownFails() {
        Launcher.server.refuse = true;
        try {
            UIView.show(600, listener());
            Launcher.await(() -> !events.isEmpty());
        } finally {
            Launcher.server.refuse = false;
        }
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void theExitPopupReportsTheExit() {
        Launcher.await(() -> Launcher.server.requests.contains("GET /image/exit.png"));
        UIView.show(500, listener());
        Dialog dialog = dialog();
        click(dialog, "marblepop_exitview_exitbutton");
        assertEquals(List.of("closed"), events);
        assertTrue(!dialog.isShowing());
    }
}
