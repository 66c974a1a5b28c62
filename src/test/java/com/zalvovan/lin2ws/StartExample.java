package com.zalvovan.lin2ws;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.uiview.TermsListener;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.contents.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The program's start under Robolectric: the stand-in server, the launcher Activity, then the
 * calls the native game makes, in its order, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    private static Result signIn() {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().signIn(result::set);
        Launcher.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void run() throws Exception {
        print("server " + Launcher.server.url());
        AtomicReference<Result> early = new AtomicReference<>();
        SessionImpl.getInstance().signIn(early::set);
        print("sign in before the session: " + early.get());

        GameActivity activity = Launcher.launch();
        print("launcher " + activity.getClass().getName() + " running: " + GameActivity.AppRunned);
        print("createSession: " + Session.createSession(activity));

        Result result = signIn();
        Session session = Session.getInstance();
        print("signIn: " + result + " player " + session.getPlayerID() + " token " + session.getGameToken()
                + " region " + session.getRegion() + " country " + session.getCountryCode());
        String firstToken = session.getGameToken();
        result = signIn();
        print("signIn again: " + result + " player " + session.getPlayerID() + " new token: " + !session.getGameToken().equals(firstToken));

        CommonLog.sendGameLog(101, 1, "char-1", new HashMap<>(Map.of("item", "sword")));
        CommonLog.sendGameLog(102, 1, "char-1", new HashMap<>(Map.of("gold", 50)));
        Launcher.await(() -> Launcher.server.logs.stream().filter(log -> log.optInt("I_LogId") >= 101).count() == 2);
        Launcher.server.logs.stream().filter(log -> log.optInt("I_LogId") >= 101)
                .forEach(log -> print("game log at the server: " + log.optInt("I_LogId") + " " + log.opt("I_LogDes")));
        AtomicReference<String> elements = new AtomicReference<>();
        CommonLog.getElements(elements::set);
        Launcher.await(() -> elements.get() != null);
        print("common log elements: " + elements.get());

        session.setWorld("world-7");
        print("setWorld: " + session.getWorld());
        session.removeWorld();
        print("removeWorld: " + session.getWorld());

        UIView.show(9999, new UIView.UIViewListener() {
            public void onOpened() { print("UIView 9999 opened"); }
            public void onClosed() { print("UIView 9999 closed"); }
            public void onFailed() { print("UIView 9999 failed: no plug-in holds it"); }
            public void onRewarded() { print("UIView 9999 rewarded"); }
        });

        WebView.contents(new Notice.Intro()).listener((state, r) -> print("notice (intro): " + state + " " + r)).show();
        Launcher.await(() -> Launcher.topWebView() != null);
        print("notice page: " + Launcher.topPage());
        Launcher.click("Close");
        TermsOfService.show(new TermsListener() {
            public void onOpened() { print("terms opened"); }
            public void onFailed(int code, String message, Object cause) { print("terms failed " + code); }
            public void onClosed(int code, String message, Map<String, Boolean> map) { print("terms closed " + code + " " + map); }
        });
        Launcher.await(() -> Launcher.topWebView() != null);
        Launcher.click("Agree to all");

        Launcher.server.addPromotion(71, 2);
        AtomicReference<String> promotion = new AtomicReference<>();
        UIView.show(2, new UIView.UIViewListener() {
            public void onOpened() { promotion.set("opened"); print("promotion at 2 opened"); }
            public void onClosed() { print("promotion at 2 closed"); }
            public void onFailed() { print("promotion at 2 failed"); }
            public void onRewarded() { print("promotion at 2 rewarded"); }
        });
        Launcher.await(() -> promotion.get() != null);
        print("promotion page: " + Launcher.topPage());
        ShadowDialog.getLatestDialog().findViewById(com.zalvovan.webview.R.id.nm_webview_close).performClick();

        session.resetSession();
        print("resetSession: player " + session.getPlayerID());
        print("server requests: " + Launcher.server.requests);
    }
}
