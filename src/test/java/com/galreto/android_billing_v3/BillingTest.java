/*
 * Exercises FBNBillingClient against a billing client that has a two-product catalogue and can be
 * told to pay for the next purchase, checking the lines the engine receives. Each test starts the
 * app, loads the catalogue and requests details for three products before it acts. Purchase and
 * consume outcomes arrive once the main looper runs, while restore requests answer at once, as the
 * expected line orders show.
 */
package com.galreto.android_billing_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galreto.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private FBNBillingClient billing;

    @Before
    public void startedWithACatalogue() throws Exception {
        TestApp.start();
        billing = FBNBillingClient.getInstance(TestApp.app());
        BillingClient.setCatalogueForTest(
                new SkuDetails("{\"productId\":\"coins\",\"title\":\"Coins\",\"price\":\"$0.99\",\"description\":\"A bag\"}"),
                new SkuDetails("{\"productId\":\"keys\",\"title\":\"Keys\",\"price\":\"$1.99\",\"description\":\"Ten keys\"}"));
        // gems is not in the catalogue, so details come back for two products only.
        FBNBillingClient.requestPurchasesInfo(new String[]{"coins", "keys", "gems"});
        TestApp.idle();
    }

    /**
     * Builds a purchase from JSON whose order id is the token with o- in front, so engine lines
     * can be matched by token; the signature is empty.
     */
    private static Purchase purchase(String sku, String token, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"orderId\":\"o-" + token + "\",\"purchaseState\":" + state + "}", "");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void purchaseConsumeAndRestoreReachTheEngine() {
        // Details list each product as a bracketed group, in catalogue order.
        assertTrue(TestApp.engine().contains("cppRequestDetailsCallback count=2"
                + " [ sku=coins title=Coins price=$0.99 description=A bag ]"
                + " [ sku=keys title=Keys price=$1.99 description=Ten keys ]"));

        int from = TestApp.engine().size();
        FBNBillingClient.startPurchase("coins");
        FBNBillingClient.restoreRequest();
        TestApp.idle();
        // With no paid purchase the start fails with code 1. That failure comes after the restore
        // line, since it is delivered only when the looper idles.
        assertEquals(Arrays.asList("cppRequestRestoreCallback count=0", "cppPurchaseFailedCallback responseCode=1"),
                TestApp.engineSince(from));

        BillingClient.payNextPurchaseForTest();
        from = TestApp.engine().size();
        FBNBillingClient.startPurchase("coins");
        TestApp.idle();
        String bought = TestApp.engineSince(from).get(0);
        // The billing client numbers order ids and tokens itself, so only their shape is checked.
        assertTrue(bought, bought.matches("cppPurchaseCallback responseCode=0 count=1 \\[ orderId=order-\\d+ sku=coins"
                + " token=token-\\d+ json=\\{.*\\} \\]"));
        String item = bought.substring(bought.indexOf('['));
        // For the item [ orderId=order-1 sku=coins token=token-1 json={...} ] this yields token-1.
        String token = item.replaceAll(".* token=(\\S+) .*", "$1");

        FBNBillingClient.Acknowledge(token);
        TestApp.idle();
        // A successful acknowledge is checked through the billing log, where it shows response
        // code 0.
        assertTrue(TestApp.log("five-bn:Billing").contains("acknowledgePurchase: 0 "));
        from = TestApp.engine().size();
        FBNBillingClient.restoreRequest();
        FBNBillingClient.consumePurchase("coins");
        TestApp.idle();
        FBNBillingClient.restoreRequest();
        // The first restore still lists the purchase. Consuming it removes it, so the restore
        // after idling reports none.
        assertEquals(Arrays.asList("cppRequestRestoreCallback count=1 " + item, "cppConsumeCallback result=0 " + item,
                "cppRequestRestoreCallback count=0"), TestApp.engineSince(from));

        billing.destroy();
        from = TestApp.engine().size();
        FBNBillingClient.restoreRequest();
        // After destroy, a restore request reports an empty list instead of failing.
        assertEquals(Arrays.asList("cppRequestRestoreCallback count=0"), TestApp.engineSince(from));
    }

    @Test
    public void consumeAllConsumesEveryPurchase() {
        BillingClient.payNextPurchaseForTest();
        FBNBillingClient.startPurchase("coins");
        TestApp.idle();
        BillingClient.payNextPurchaseForTest();
        FBNBillingClient.startPurchase("keys");
        TestApp.idle();

        int from = TestApp.engine().size();
        FBNBillingClient.consumeAll();
        TestApp.idle();
        List<String> consumed = TestApp.engineSince(from);
        // consumeAll sends one line per owned purchase, in the order they were bought, and leaves
        // nothing to restore.
        assertEquals(2, consumed.size());
        assertTrue(consumed.get(0).contains("sku=coins"));
        assertTrue(consumed.get(1).contains("sku=keys"));
        FBNBillingClient.restoreRequest();
        // from + 2 skips the two consume lines.
        assertEquals("cppRequestRestoreCallback count=0", TestApp.engineSince(from + 2).get(0));
    }

    @Test
    public void unlistedProductStartsNothing() {
        int from = TestApp.engine().size();
        FBNBillingClient.startPurchase("gems");
        TestApp.idle();
        // A product missing from the catalogue produces no engine line at all, not even a failure.
        assertEquals(0, TestApp.engineSince(from).size());
    }

    @Test
    public void purchaseUpdatesSkipPendingRestoreOwnedAndReportErrors() throws Exception {
        int from = TestApp.engine().size();
        // The pending purchase is dropped, and only the purchased one reaches the engine as a
        // purchase.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(
                purchase("coins", "t1", Purchase.PurchaseState.PENDING), purchase("keys", "t2", Purchase.PurchaseState.PURCHASED)));
        // ITEM_ALREADY_OWNED is reported to the engine as a restore of the listed purchase.
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED),
                Arrays.asList(purchase("keys", "t3", Purchase.PurchaseState.PURCHASED)));
        // An error with no purchase list becomes a failure line that carries its response code, 5.
        billing.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), null);

        List<String> lines = TestApp.engineSince(from);
        assertTrue(lines.get(0).startsWith("cppPurchaseCallback responseCode=0 count=1 [ orderId=o-t2 sku=keys token=t2"));
        assertTrue(lines.get(1).startsWith("cppRequestRestoreCallback count=1 [ orderId=o-t3 sku=keys token=t3"));
        assertEquals("cppPurchaseFailedCallback responseCode=5", lines.get(2));
    }

    @Test
    public void consumeFailuresReachTheEngine() {
        int from = TestApp.engine().size();
        for (int code : new int[]{BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.BILLING_UNAVAILABLE,
                BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.ERROR, BillingResponseCode.ITEM_NOT_OWNED}) {
            billing.onConsumeResponse(result(code), "t1");
        }
        // Five results give four lines: the disconnect is reported as 2, and ITEM_NOT_OWNED sends
        // nothing.
        assertEquals(Arrays.asList("cppPurchaseFailedCallback responseCode=2", "cppPurchaseFailedCallback responseCode=3",
                "cppPurchaseFailedCallback responseCode=5", "cppPurchaseFailedCallback responseCode=6"), TestApp.engineSince(from));
    }
}
