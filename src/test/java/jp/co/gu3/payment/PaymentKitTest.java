/*
 * Tests the static PaymentKit purchase flow under Robolectric. The billing store is faked through
 * PaymentKit.IabHelper.store, and results are read as Delegate calls recorded by NativeSide. setUp
 * resets the kit's static state (dispose, ordered purchases, lock, launch mode) so tests do not
 * affect each other. init() must run before any purchase and expects exactly one setup-succeeded
 * message. Purchases run either in a separate InAppBillingActivity or, in main-activity mode,
 * through the game activity's own onActivityResult.
 */
package jp.co.gu3.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import game.HostActivity;
import game.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class PaymentKitTest {
    /**
     * Purchase data whose order id GPA.1 is what consumeProduct targets below.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"jp.co.gu3.punkww\",\"productId\":\"gem\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"p\",\"purchaseToken\":\"t\"}";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PaymentKit.dispose();
        PaymentKit.orderedPurchases.clear();
        // A test that ends mid-purchase could leave the kit locked.
        PaymentKit.unlock();
        PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_NEW_ACTIVITY);
        NativeSide.calls.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void init() {
        PaymentKit.initWithResourceId("string/public_key");
        idle();
        assertEquals(Arrays.asList("Delegate.callbackMessage(Setup successful., SETUP_SUCCEEDED)"), NativeSide.calls);
        NativeSide.calls.clear();
    }

    /**
     * Response code 0 plus purchase data and signature is the result a completed purchase hands
     * back.
     */
    private static Intent paidResult() {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    /**
     * The expected callback carries the purchase data Base64-encoded without line breaks, beside
     * order id, product id and signature.
     */
    private static final String SUCCEEDED = "Delegate.purchaseSucceeded([{orderId=GPA.1, productId=gem, signature=sig, data="
            + Base64.encodeToString(PURCHASE.getBytes(), Base64.NO_WRAP) + "}])";

    @Test
    public void closingTheBillingActivityCancelsThePurchase() {
        init();
        PaymentKit.startPayment("gem", "payload-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gem", started.getStringExtra("productId"));
        assertEquals("payload-1", started.getStringExtra("payload"));

        // Destroying the billing activity without a result reports a cancel with response 1, then
        // purchaseFinished(false).
        Robolectric.buildActivity(InAppBillingActivity.class, started).setup().pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList(
                "Delegate.callbackMessage(Purchase not completed (response: 1), PURCHASE_CANCELED)",
                "Delegate.purchaseFinished(false)"), NativeSide.calls);

        PaymentKit.startPayment("gem");
        // Without a payload argument, "paymentPayload" is sent.
        assertEquals("paymentPayload", shadowOf(activity).getNextStartedActivity().getStringExtra("payload"));
    }

    @Test
    public void paidProductIsOwnedUntilConsumed() {
        init();
        PaymentKit.startPayment("gem", "p");
        ActivityController<InAppBillingActivity> billing =
                Robolectric.buildActivity(InAppBillingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The paid result makes the billing activity finish itself; the callbacks appear once it
        // is destroyed and the looper idles.
        billing.get().onActivityResult(PaymentKit.REQUEST_CODE, Activity.RESULT_OK, paidResult());
        assertTrue(billing.get().isFinishing());
        billing.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList(SUCCEEDED, "Delegate.purchaseFinished(true)"), NativeSide.calls);

        NativeSide.calls.clear();
        PaymentKit.startPayment("gem");
        idle();
        // Buying an owned product again is refused as already owned, and nothing is launched.
        assertEquals(Arrays.asList("Delegate.callbackMessage(gem, PURCHASE_ALREADY_OWNED)"), NativeSide.calls);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After consuming GPA.1 the store is empty and the same product can be bought again.
        PaymentKit.consumeProduct("GPA.1");
        assertTrue(PaymentKit.IabHelper.store.getAllPurchases().isEmpty());
        PaymentKit.startPayment("gem");
        assertEquals("gem", shadowOf(activity).getNextStartedActivity().getStringExtra("productId"));
    }

    /**
     * The timeout fails the test if consuming blocks the UI thread instead of retrying.
     */
    @Test(timeout = 20000)
    public void consumeDuringAPurchaseFlowRetriesWithoutBlockingTheUiThread() throws Exception {
        PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_MAIN_ACTIVITY);
        init();
        PaymentKit.IabHelper.store.addPurchase(new Purchase("inapp", PURCHASE, "sig"));
        PaymentKit.queryInventory(new String[0]);
        idle();
        // Opens a flow in main-activity mode; no result has come back yet.
        PaymentKit.startPayment("gold", "p");

        PaymentKit.consumeProduct("GPA.1");
        // Consuming while the flow is open is deferred: the purchase is still in the store.
        assertEquals(1, PaymentKit.IabHelper.store.getAllPurchases().size());
        shadowOf(activity).callOnActivityResult(PaymentKit.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Cancelling ends the flow, and within a second of looper time the deferred consume goes
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PaymentKit.IabHelper.store.getAllPurchases().isEmpty());
    }

    @Test
    public void queryInventoryReportsDetailsAndOwnedPurchases() throws Exception {
        init();
        // price_amount_micros 1200000000 becomes price 1200.0, and the title's trailing "(Some
        // App)" is dropped in localizedTitle.
        PaymentKit.IabHelper.store.addSkuDetails(new SkuDetails("inapp", "{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"¥1,200\","
                + "\"price_amount_micros\":1200000000,\"price_currency_code\":\"JPY\",\"title\":\"Gold Pack (Some App)\",\"description\":\"Gold\"}"));
        // "other" is not among the queried ids, so it is not reported.
        PaymentKit.IabHelper.store.addSkuDetails(new SkuDetails("inapp", "{\"productId\":\"other\",\"title\":\"Other\"}"));
        PaymentKit.IabHelper.store.addPurchase(new Purchase("inapp", PURCHASE, "sig"));

        PaymentKit.queryInventory(new String[] {"gold"});
        idle();
        assertEquals(Arrays.asList(
                "Delegate.updateProductDetails([{localizedTitle=Gold Pack, localizedDescription=Gold, localizedPrice=¥1,200, price=1200.0, id=gold, currency=JPY}])",
                SUCCEEDED), NativeSide.calls);

        NativeSide.calls.clear();
        // resumePayment reports the owned purchase again.
        PaymentKit.resumePayment();
        idle();
        assertEquals(Arrays.asList(SUCCEEDED), NativeSide.calls);
    }

    @Test
    public void mainActivityModeTakesTheResultThroughTheGameActivity() {
        PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_MAIN_ACTIVITY);
        init();
        PaymentKit.startPayment("gem", "p");
        // In this mode the kit starts no activity of its own that Robolectric records.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).callOnActivityResult(PaymentKit.REQUEST_CODE, Activity.RESULT_OK, paidResult());
        idle();
        assertEquals(Arrays.asList(SUCCEEDED, "Delegate.purchaseFinished(true)"), NativeSide.calls);
        // A successful purchase blocks the next resume once.
        NativeSide.calls.clear();
        PaymentKit.resumePayment();
        idle();
        assertTrue(NativeSide.calls.isEmpty());
    }

    @Test
    public void nothingHappensBeforeInitOrAfterDispose() {
        // Runs twice, so both the never-initialized and the just-disposed states are checked: no
        // activity starts and no callback fires.
        for (int round = 0; round < 2; round++) {
            PaymentKit.startPayment("gem");
            PaymentKit.queryInventory(new String[] {"gem"});
            idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(NativeSide.calls.isEmpty());
            init();
            PaymentKit.dispose();
        }
    }
}
