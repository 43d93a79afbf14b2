/*
 * Runs the account client's age, charge-limit and purchase-verify senders against the
 * PaymentServer stub or a one-off HttpServer. Their callbacks are observed as calls recorded by
 * NativeSide. setUp builds the host activity, starts a new PaymentServer, clears the shared static
 * user agent and empties the recorded calls; tearDown stops both servers. Verify tests also seed
 * PaymentKit's fake in-app store to check whether the purchase gets consumed.
 */
package jp.co.gu3.gacct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billing.util.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;

import jp.co.gu3.SendLogKit;
import jp.co.gu3.payment.PaymentKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.Host;
import game.HostActivity;
import game.NativeSide;
import servers.LogCollector;
import servers.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private PaymentServer server;
    private HttpServer own;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String ownBody;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(HostActivity.class).setup();
        server = new PaymentServer(0);
        // The user agent is static on AbstractSender; clearing it keeps one test's setUserAgent
        // from reaching the next.
        AbstractSender.userAgent = null;
        NativeSide.calls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        if (own != null) own.stop(0);
    }

    /** A server of the test's own that answers every request with the status and body given. */
    private String answer(int status, String body) throws Exception {
        // Port 0 picks a free port; the handler keeps the request body and replies with the fixed
        // status and body.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", exchange -> {
            ownBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        own.start();
        // The handler sits on "/", so the /verify path only matters to the caller; any path gets
        // the same answer.
        return "http://127.0.0.1:" + own.getAddress().getPort() + "/verify";
    }

    private String awaitCall(String prefix) {
        // Polls for up to 10 s, then returns the first recorded call with the prefix.
        assertTrue(Host.runUntil(10000, () -> !NativeSide.callsOf(prefix).isEmpty()));
        return NativeSide.callsOf(prefix).get(0);
    }

    @Test
    public void ageThenChargeLimitThenVerify() {
        Client.setUserAgent("game/1.0");
        // Idling the main looper runs anything setUserAgent posted there before any sender starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Born 15 years and a day ago gives age 15 at the stub, whose limit under 16 is 5000: 120
        // and 5000 are accepted and 12000 rejected, as the expected callback shows.
        LocalDate birth = LocalDate.now().minusYears(15).minusDays(1);
        Client.sendAge(2, server.url("/age"), "key", birth.getYear(), birth.getMonthValue(), birth.getDayOfMonth());
        Client.sendChargeLimit(2, server.url("/limit"), "key", "JPY", new double[] {120, 5000, 12000});
        // The stub refuses every verify with status 200, so onFailure carries 200 and its reason.
        Client.sendVerify(2, server.url("/verify"), "key", "JPY", "gem", "JPY", 120, "data", "sig");

        assertEquals("AgeSender.onSucceeded()", awaitCall("AgeSender."));
        assertEquals("ChargeLimitSender.onSucceeded(15, [120.0, 5000.0], [12000.0])", awaitCall("ChargeLimitSender."));
        assertEquals("VerifySender.onFailure(200, purchase not verified: this server holds no key)", awaitCall("VerifySender."));
        // The second request is the limit GET: prices go out as repeated query keys after
        // currency, and both headers carry the set values.
        assertEquals("GET /limit query=currency=JPY&price=120.0&price=5000.0&price=12000.0 User-Agent=game/1.0 X-GACCT-Version=2",
                server.requests.get(1));
        assertTrue(server.requests.get(0).contains("User-Agent=game/1.0"));
    }

    @Test
    public void verifiedPurchaseIsConsumedAndReported() throws Exception {
        // Loads the public key resource and puts an owned purchase GPA.7 in the fake store, which
        // queryInventory makes known to the kit.
        PaymentKit.initWithResourceId("string/public_key");
        PaymentKit.IabHelper.store.addPurchase(new Purchase("inapp", "{\"orderId\":\"GPA.7\",\"productId\":\"gem\"}", "sig"));
        PaymentKit.queryInventory(new String[0]);

        String url = answer(200, "{\"success_transaction_id\":\"GPA.7\",\"current_free_coin\":10,\"current_paid_coin\":20,"
                + "\"additional_free_coin\":1,\"additional_paid_coin\":2}");
        // The game's product id replaces the one inside the purchase in the callback, and the
        // non-ASCII payload must reach the server intact inside signed_data.
        Client.sendVerify(1, url, "key", "JPY", "gem-from-game", null, 0, "{\"developerPayload\":\"ゴールド\"}", "sig");
        assertEquals("VerifySender.onSucceeded(10, 20, 1, 2, {productId=gem-from-game, orderId=GPA.7})", awaitCall("VerifySender."));
        assertEquals("ゴールド", new JSONObject(new JSONObject(ownBody).getString("signed_data")).getString("developerPayload"));
        // A successful verification consumes the purchase from the store.
        assertTrue(PaymentKit.IabHelper.store.getAllPurchases().isEmpty());
        PaymentKit.dispose();
    }

    @Test
    public void answerLackingAFieldFailsWithoutConsuming() throws Exception {
        PaymentKit.initWithResourceId("string/public_key");
        PaymentKit.IabHelper.store.addPurchase(new Purchase("inapp", "{\"orderId\":\"GPA.8\",\"productId\":\"gem\"}", "sig"));
        PaymentKit.queryInventory(new String[0]);

        // The answer lacks current_paid_coin, so the JSON error text becomes the failure reason
        // with status 500, and the purchase stays unconsumed.
        String url = answer(200, "{\"success_transaction_id\":\"GPA.8\",\"current_free_coin\":10}");
        Client.sendVerify(1, url, "key", "JPY", "gem", null, 0, "data", "sig");
        assertEquals("VerifySender.onFailure(500, No value for current_paid_coin)", awaitCall("VerifySender."));
        assertEquals(1, PaymentKit.IabHelper.store.getAllPurchases().size());
        PaymentKit.dispose();
    }

    @Test
    public void httpAndNetworkFailuresReachOnFailure() throws Exception {
        Client.sendAge(1, answer(503, "{}"), "key", 2000, 1, 1);
        // A non-2xx status reaches onFailure unchanged, with a fixed text.
        assertEquals("AgeSender.onFailure(503, 503 Unknown Error (Json Not Found))", awaitCall("AgeSender."));

        NativeSide.calls.clear();
        // With the server stopped, the next request fails at the network level and is reported as
        // status 0.
        own.stop(0);
        Client.sendAge(1, "http://127.0.0.1:" + own.getAddress().getPort() + "/age", "key", 2000, 1, 1);
        assertEquals("AgeSender.onFailure(0, 0 Unknown Error (Json Not Found))", awaitCall("AgeSender."));
    }

    @Test
    public void authorizationNeverReachesThePostedLog() throws Exception {
        LogCollector collector = new LogCollector(0);
        try {
            SendLogKit.initialize("app", "env", "device1", collector.url("app.logs"));
            SendLogKit.addTagSetting("paymentkit.gacct.**", 5, 0.2, 3, SendLogKit.LL_DEBUG);
            // The game key is sent as authorization; the posted log must show header_authorization
            // masked as *** and never the key itself.
            Client.sendAge(1, server.url("/age"), "secret-game-key", 2000, 1, 1);
            awaitCall("AgeSender.");
            assertTrue(Host.runUntil(10000, () -> collector.records.toString().contains("header_authorization")));
            assertTrue(collector.records.toString().contains("\"header_authorization\":\"***\""));
            assertFalse(collector.records.toString().contains("secret-game-key"));
        } finally {
            // Stops the log kit's sending and the collector even if an assertion failed.
            SendLogKit.didEnterBackGround();
            collector.stop();
        }
    }
}
