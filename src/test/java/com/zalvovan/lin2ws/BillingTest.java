/*
 * Runs the billing flow end to end against the test server. Before each test it signs in a session
 * that has the store package present and two items seeded. Each purchase first calls the server's
 * Initialize endpoint, as the game would, then passes that answer to IAP.purchase. Whether the
 * purchase succeeds depends on BillingClient.payFor having been called for the product. Listener
 * results arrive asynchronously, so every check captures them in an AtomicReference and waits with
 * Launcher.await.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.zalvovan.Session;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Store product id of the item seeded as "gem100". Every purchase in this class buys this
     * product.
     */
    private static final String GEM = "com.zalvovan.lin2ws.gem100";

    @Before
    public void signIn() throws Exception {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // Installs the store app's package in the shadow package manager before the session is
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        // The server is shared across tests, so the items are seeded only once. Prices are in
        // micros: 1_100_000_000 is 1100 KRW and 5_500_000_000 is 5500 KRW.
        if (Launcher.server.skus.isEmpty()) {
            Launcher.server.addSku("gem100", GEM, 1_100_000_000L, "KRW");
            Launcher.server.addSku("gem500", "com.zalvovan.lin2ws.gem500", 5_500_000_000L, "KRW");
        }
        Session.createSession(Launcher.launch());
        // Signs in afresh before each test, so each starts with a valid game token.
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
    }

    /** The game's own call to its billing server: the Initialize answer it hands the SDK. */
    private static String initialize(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Launcher.server.url() + "/iap/initialize").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The server identifies the caller by the gameToken header, so the session must be signed
        // in before this call.
        connection.setRequestProperty("gameToken", Session.getInstance().getGameToken());
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Returns the raw answer text unparsed, because PurchaseData takes the text as it is.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String initialize() throws Exception {
        return initialize(new JSONObject().put("playerId", Session.getInstance().getPlayerID()).put("productId", GEM).toString());
    }

    private static AtomicReference<IAPResult> purchase(String initializeAnswer, AtomicReference<Purchase> bought) {
        AtomicReference<IAPResult> result = new AtomicReference<>();
        IAP.purchase(new PurchaseData(initializeAnswer), (r, p) -> {
            // bought is set before result, so once the wait sees a result the purchase, or null,
            // has already been stored.
            bought.set(p);
            result.set(r);
        });
        Launcher.await(() -> result.get() != null);
        return result;
    }

    @Test
    public void theStoreStartsWithTheSessionAndListsTheSkus() {
        assertNotNull(GooglePlayIAPImpl.getInstance().getBillingManager());
        AtomicReference<List<IAPSku>> skus = new AtomicReference<>();
        IAP.skuList((result, list) -> skus.set(list));
        Launcher.await(() -> skus.get() != null);
        // Both seeded items are expected back, in the server's order.
        assertEquals(2, skus.get().size());
        assertEquals("gem100", skus.get().get(0).getItemId());
        // The amount 1100 comes from the 1_100_000_000 micros seeded in signIn.
        assertEquals("1100", skus.get().get(0).getAmount());
        assertEquals("KRW", skus.get().get(1).getCurrencyCd());
    }

    @Test
    public void anUnpaidPurchaseIsRefusedAndAPaidOneIsVerifiedThenConsumed() throws Exception {
        AtomicReference<Purchase> bought = new AtomicReference<>();
        // No payFor was made for this attempt, so the store has nothing paid and the purchase is
        // expected to fail.
        assertTrue(!purchase(initialize(), bought).get().isSuccess());

        String initialized = initialize();
        // The id the server gave at Initialize is expected to be the one on the purchase, tying
        // the two calls together.
        long transactionId = new JSONObject(initialized).getLong("transactionId");
        BillingClient.payFor(GEM);
        assertTrue(purchase(initialized, bought).get().isSuccess());
        assertEquals(transactionId, bought.get().getTransactionId());
        assertEquals("verified", Launcher.server.transactions.get(transactionId).getString("status"));

        AtomicReference<IAPResult> consumed = new AtomicReference<>();
        // ConsumeData takes a JSON array text, so the single purchase's own JSON is wrapped in an
        // array.
        IAP.consumeItems(new ConsumeData(true, new JSONArray().put(new JSONObject(bought.get().toJSONString())).toString()), consumed::set);
        Launcher.await(() -> consumed.get() != null);
        assertTrue(consumed.get().isSuccess());
        assertEquals("consumed", Launcher.server.transactions.get(transactionId).getString("status"));
    }

    private static List<Purchase> remain() {
        AtomicReference<List<Purchase>> remain = new AtomicReference<>();
        IAP.getRemainTransactions((result, list) -> remain.set(list));
        Launcher.await(() -> remain.get() != null);
        return remain.get();
    }

    private static boolean remains(long transactionId) {
        return remain().stream().anyMatch(p -> p.getTransactionId() == transactionId);
    }

    @Test
    public void anUnconsumedPurchaseRemainsUntilItIsConsumed() throws Exception {
        AtomicReference<Purchase> first = new AtomicReference<>();
        BillingClient.payFor(GEM);
        purchase(initialize(), first);
        String initialized = initialize();
        long other = new JSONObject(initialized).getLong("transactionId");
        BillingClient.payFor(GEM);
        purchase(initialized, new AtomicReference<>());
        assertTrue(SessionTest.signIn(Session.getInstance()).isSuccess());
        // Each check calls getRemainTransactions again, so the wait polls the server until both
        // ids are listed.
        Launcher.await(() -> remains(first.get().getTransactionId()) && remains(other));

        AtomicReference<IAPResult> consumed = new AtomicReference<>();
        IAP.consumeItems(new ConsumeData(true, new JSONArray().put(new JSONObject(first.get().toJSONString())).toString()), consumed::set);
        Launcher.await(() -> consumed.get() != null);
        assertTrue(!remains(first.get().getTransactionId()));
        // Only the consumed transaction leaves the remaining list, so consuming is per
        // transaction.
        assertTrue(remains(other));
    }

    @Test
    public void antiFraudAnswersOnTheGameToken() {
        AtomicReference<IAPResult> verdict = new AtomicReference<>();
        IAP.antiFraud(verdict::set);
        Launcher.await(() -> verdict.get() != null);
        assertTrue(verdict.get().isSuccess());

        // Changes the token the server holds for this player, so the client's token no longer
        // matches it.
        Launcher.server.players.get(Session.getInstance().getPlayerID()).gameToken = "stale";
        verdict.set(null);
        IAP.antiFraud(verdict::set);
        Launcher.await(() -> verdict.get() != null);
        // Compared with the bare response code 1009 rather than a named constant.
        assertEquals(1009, verdict.get().getResponse());
    }

    @Test
    public void aPurchaseWithAnEmptyProfileIdIsRefused() throws Exception {
        // The same Initialize body as usual, plus an empty profileId.
        String initialized = initialize(new JSONObject().put("playerId", Session.getInstance().getPlayerID())
                .put("productId", GEM).put("profileId", "").toString());
        AtomicReference<IAPResult> result = new AtomicReference<>();
        IAP.purchase(new PurchaseData(initialized), (r, p) -> result.set(r));
        Launcher.await(() -> result.get() != null);
        // The empty profileId is expected to be refused as an invalid parameter instead of
        // reaching the store.
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), result.get().getResponse());
    }
}
