/*
 * Bridges the Google Play Billing Library to native code. A single process-wide instance owns one
 * BillingClient, receives all of its asynchronous callbacks, and passes the results to static
 * native methods. Native code drives it through static entry points, and every entry point except
 * requestPurchasesInfo does nothing until getInstance has created the instance. The expected order
 * is getInstance, then create to connect, then setMainActivity and requestPurchasesInfo before
 * startPurchase can launch a flow. Purchases stored in LIST_OF_PURCHASE by processPurchases or
 * consumeAll are what consumePurchase and onConsumeResponse later match by SKU or by token.
 */
package com.galreto.android_billing_v3;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.galreto.android_billing_v3.util.Sku;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The object implements four listener interfaces so that it can be passed as the listener to the
 * builder, startConnection, querySkuDetailsAsync and consumeAsync; every billing result comes back
 * to this one object.
 */
public class FBNBillingClient implements PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        ConsumeResponseListener {
    private static final String TAG = "five-bn:Billing";
    /**
     * Set once by getInstance; each static entry point below checks it for null and silently skips
     * its work when it is null.
     */
    private static FBNBillingClient INSTANCE;
    /**
     * Static, so requestPurchasesInfo can store it before an instance exists; querySkuDetails
     * sends it as the SKU list, and onSkuDetailsResponse reads its size for the error message.
     */
    private static List<String> LIST_OF_SKUS;
    /**
     * Needed to show the purchase screen; startPurchase does nothing while this is null.
     */
    private static Activity mActivity;
    private Application app;
    private BillingClient billingClient;
    /**
     * Replaced as a whole by processPurchases and consumeAll, but not by queryPurchases or
     * restorePurchases; consumePurchase searches it by SKU and onConsumeResponse searches it by
     * token.
     */
    private List<Purchase> LIST_OF_PURCHASE;
    /**
     * Maps a SKU id to its SkuDetails from the last OK details response; startPurchase can launch
     * a flow only for keys present here.
     */
    private Map<String, SkuDetails> skusWithSkuDetails;


    /**
     * Does not build the BillingClient; create() must run before any method that touches
     * billingClient.
     */
    private FBNBillingClient(Application app) throws JSONException {
        this.app = app;
        LIST_OF_PURCHASE = new ArrayList<>();
        skusWithSkuDetails = new HashMap<String, SkuDetails>();
    }

    /**
     * Uses double-checked locking so that concurrent first calls build one instance; once it
     * exists, the app argument of later calls is ignored. If construction throws, null is returned
     * and the next call tries again.
     */
    public static FBNBillingClient getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (FBNBillingClient.class) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = new FBNBillingClient(app);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stored statically and read by startPurchase when it launches the billing flow.
     */
    public static void setMainActivity(Activity _activity) {
        mActivity = _activity;
    }

    /**
     * The connection is asynchronous, and its outcome arrives in onBillingSetupFinished. Because
     * this object is the PurchasesUpdatedListener, the results of every launched flow arrive in
     * onPurchasesUpdated.
     */
    public void create() {
        Log.d(TAG, "ON_CREATE");
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // When the client is not ready, no endConnection call is made.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // A non-OK setup result is only logged, so native code receives no initialization callback
        // at all, not even a false one.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            cppInitializedCallback(true);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the caller's array. The list is stored
     * even when no instance exists, but the details query is started only when one does.
     */
    public static void requestPurchasesInfo(String[] _skus) {
        Log.d(TAG, "Starting requesting products info.");
        LIST_OF_SKUS = Arrays.asList(_skus);
        if (INSTANCE != null) {
            INSTANCE.querySkuDetails();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // FEATURE_NOT_SUPPORTED falls through into the ITEM_ALREADY_OWNED branch; both only log
        // the returned SKUs and notify native code of nothing.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "ITEM_ALREDY_OWNED");
                if (skuDetailsList != null)
                    for (SkuDetails skuDt : skuDetailsList)
                        Log.d(TAG, "" + skuDt.getSku());
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                int skuCount = LIST_OF_SKUS.size();
                if (skuDetailsList == null) {
                    Log.e(TAG, "onSkuDetailsResponse: Expected " + skuCount + ", "
                            + "Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                } else {
                    // Results are built into a temporary map and swapped in at the end. For
                    // example, if ["a","b"] is requested and details come back only for "a",
                    // native code receives one Sku, and startPurchase("b") then does nothing.
                    List<Sku> skus_list = new ArrayList<>();
                    Map<String, SkuDetails> tmpSkusWithSkuDetails = new HashMap<String, SkuDetails>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Sku sku = new Sku();
                        sku.SetSku(skuDetails.getSku());
                        sku.SetDescription(skuDetails.getDescription());
                        sku.SetPrice(skuDetails.getPrice());
                        sku.SetTitle(skuDetails.getTitle());
                        skus_list.add(sku);
                        tmpSkusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                    // The map is replaced, not merged: SKUs from an earlier request that are
                    // missing from this response can no longer be purchased.
                    skusWithSkuDetails = tmpSkusWithSkuDetails;
                    cppRequestDetailsCallback(skus_list.toArray(new Sku[skus_list.size()]));
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * A client that is not ready is only logged, and the query still runs. The result goes out
     * through the restore callback, and LIST_OF_PURCHASE is left unchanged, so consumePurchase
     * cannot see these purchases.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG, "queryPurchases: INAPP");
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        // A null result and a null list both lead to an empty array being sent to the restore
        // callback.
        if (purchasesResult == null) {
            Log.i(TAG, "queryPurchases: null purchase result");
            restorePurchases(null);
        } else {
            if (purchasesResult.getPurchasesList() == null) {
                Log.i(TAG, "queryPurchases: null purchase list");
                restorePurchases(null);
            } else {
                restorePurchases(purchasesResult.getPurchasesList());
            }
        }
    }


    /**
     * Static entry point for native code; the result comes back through cppRequestRestoreCallback.
     */
    public static void restoreRequest() {
        if (INSTANCE != null)
            INSTANCE.queryPurchases();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // With an OK code and a null list, processPurchases(null) sends native code an OK
                // purchase callback with an empty array.
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }


                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                cppPurchaseFailedCallback(BillingClient.BillingResponseCode.USER_CANCELED);
                break;
            // Items that are already owned are reported through the restore callback rather than
            // the purchase callback, and LIST_OF_PURCHASE is not updated.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    restorePurchases(null);
                } else {
                    restorePurchases(list);
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                cppPurchaseFailedCallback(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                break;
            // Other codes, such as SERVICE_UNAVAILABLE or ERROR, are only logged, so native code
            // gets neither a purchase nor a failure callback for them.
            default:
                Log.d(TAG, "Default");
                break;
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Answers consumeAsync calls made by consumePurchase and consumeAll. SERVICE_DISCONNECTED
        // is reported to native code as SERVICE_UNAVAILABLE, and codes not listed here, such as
        // ITEM_NOT_OWNED, produce no callback.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onConsumeResponse start: " + debugMessage);
        Log.d(TAG, "onConsumeResponse purchase_tocken: " + purchaseToken);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The token is looked up in the current LIST_OF_PURCHASE; if that list was
                // replaced after consumeAsync was called and no longer holds the token, no consume
                // callback is sent. The consumed purchase is not removed from the list.
                for (Purchase p : LIST_OF_PURCHASE) {
                    if (purchaseToken.equals(p.getPurchaseToken())) {
                        PurchaseItem purchase = new PurchaseItem();
                        purchase.setToken(p.getPurchaseToken());
                        purchase.setSku(p.getSku());
                        purchase.setOrderId(p.getOrderId());
                        purchase.setOriginalJson(p.getOriginalJson());
                        Log.d(TAG, "onConsumeResponse cpp callback: " + debugMessage);
                        cppConsumeCallback(BillingClient.BillingResponseCode.OK, purchase);
                    }
                }

                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                cppPurchaseFailedCallback(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                cppPurchaseFailedCallback(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:

                cppPurchaseFailedCallback(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                Log.d(TAG, "onConsumeResponse error: " + debugMessage);
                cppPurchaseFailedCallback(BillingClient.BillingResponseCode.ERROR);
                break;
        }
    }

    /**
     * Every stored purchase whose SKU matches gets its own consume request, whatever its state.
     * For example, two stored "coins" entries lead to two onConsumeResponse calls, while no match
     * sends nothing and gives no callback.
     */
    public static void consumePurchase(String sku) {
        Log.d(TAG, "consumePurchase sku: " + sku);
        if (INSTANCE != null) {
            for (Purchase p : INSTANCE.LIST_OF_PURCHASE) {
                if (sku.equals(p.getSku())) {
                    Log.d(TAG, "consumePurchase token: " + p.getPurchaseToken());
                    ConsumeParams cp = ConsumeParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken())
                            .build();
                    INSTANCE.billingClient.consumeAsync(cp, INSTANCE);
                }
            }
        }

    }

    /**
     * Queries again and replaces LIST_OF_PURCHASE before consuming, so later token lookups in
     * onConsumeResponse match this fresh list. Only PURCHASED entries are consumed; pending ones
     * stay stored but untouched.
     */
    public static void consumeAll() {
        Log.d(TAG, "consume All Purchases");
        if (INSTANCE != null) {
            Purchase.PurchasesResult purchasesResult = INSTANCE.billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            // Both early returns leave LIST_OF_PURCHASE unchanged and send native code no
            // callback.
            if (purchasesResult == null) {
                Log.i(TAG, "consumeAll: PurchaseResult is null");
                return;
            } else {
                if (purchasesResult.getPurchasesList() == null) {
                    Log.i(TAG, "consumeAll: purchase list is empty");
                    return;
                }
            }

            Log.i(TAG, "consumeAll: we have purchases");
            INSTANCE.LIST_OF_PURCHASE = purchasesResult.getPurchasesList();
            for (Purchase p : INSTANCE.LIST_OF_PURCHASE) {
                Log.d(TAG, "consumePurchase token: " + p.getPurchaseToken());
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    ConsumeParams cp = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                    INSTANCE.billingClient.consumeAsync(cp, INSTANCE);
                }
            }
        }
    }

    private boolean isUnchangedPurchaseList(List<Purchase> list) {
        return false;
    }

    private void processPurchases(List<Purchase> list) {
        if (list != null)
            Log.d(TAG, "processPurchases: " + list.size() + " purchase(s)");
        else
            Log.d(TAG, "processPurchases: with no purchases");

        if (isUnchangedPurchaseList(list)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }

        // A null list is stored as an empty list, so the loops in consumePurchase and
        // onConsumeResponse never iterate over null after this point.
        LIST_OF_PURCHASE = list != null ? list : new ArrayList<Purchase>();
        List<PurchaseItem> purchases_list = new ArrayList<>();
        if (list != null) {
            for (Purchase purchase : list) {
                // Non-PURCHASED entries stay in LIST_OF_PURCHASE but are not reported. For
                // example, one purchased and one pending entry give an array of one item, while
                // the log below counts both.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchases: skipping purchase in state " + purchase.getPurchaseState());
                    continue;
                }
                PurchaseItem pItem = new PurchaseItem();
                pItem.setOrderId(purchase.getOrderId());
                pItem.setOriginalJson(purchase.getOriginalJson());
                pItem.setSku(purchase.getSku());
                pItem.setToken(purchase.getPurchaseToken());
                purchases_list.add(pItem);
            }
        }
        // Sent even when the array is empty, so each OK update reaches native code.
        cppPurchaseCallback(BillingClient.BillingResponseCode.OK, purchases_list.toArray(new PurchaseItem[purchases_list.size()]));
        if (list != null)
            logAcknowledgementStatus(list);
    }

    /**
     * Applies the same PURCHASED filter as processPurchases but reports through the restore
     * callback. It does not touch LIST_OF_PURCHASE.
     */
    private void restorePurchases(List<Purchase> list) {
        if (list != null) {
            Log.d(TAG, "Restore " + list.size() + " purchase(s)");
            List<PurchaseItem> purchases_list = new ArrayList<>();
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "Restore: skipping purchase in state " + purchase.getPurchaseState());
                    continue;
                }
                PurchaseItem pItem = new PurchaseItem();
                pItem.setOrderId(purchase.getOrderId());
                pItem.setOriginalJson(purchase.getOriginalJson());
                pItem.setSku(purchase.getSku());
                pItem.setToken(purchase.getPurchaseToken());
                purchases_list.add(pItem);
            }
            cppRequestRestoreCallback(purchases_list.toArray(new PurchaseItem[purchases_list.size()]));
        } else {
            Log.d(TAG, "Restore with no purchases");
            // An empty array still triggers the callback, so native code waiting for a restore
            // always hears back from this method.
            cppRequestRestoreCallback(new PurchaseItem[0]);
        }
    }

    private void logAcknowledgementStatus(List<Purchase> list) {
        int ack_yes = 0;
        int ack_no = 0;
        // Counts every purchase in the list, including those that are not in the PURCHASED state.
        for (Purchase purchase : list) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
    }


    /**
     * Requests INAPP details only, so subscription SKUs in LIST_OF_SKUS get no details.
     * LIST_OF_SKUS must already be set by requestPurchasesInfo, and the reply arrives in
     * onSkuDetailsResponse.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(LIST_OF_SKUS)
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(skuDetailsParams, this);
    }

    /**
     * Silently does nothing when there is no instance, when the SKU has no cached details, or when
     * no activity is set. The launch code is dropped here; the outcome of the purchase arrives
     * later in onPurchasesUpdated.
     */
    public static void startPurchase(String s) {
        if (INSTANCE != null)
            if (INSTANCE.skusWithSkuDetails.containsKey(s)) {
                SkuDetails skuDt = INSTANCE.skusWithSkuDetails.get(s);
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDt)
                        .build();
                if (mActivity != null) {
                    INSTANCE.launchBillingFlow(mActivity, billingFlowParams);
                }
            }
    }

    /**
     * Returns the library's launch response code. A client that is not ready is only logged, and
     * the launch is still attempted.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        String oldSku = params.getOldSku();
        Log.i(TAG, "launchBillingFlow: sku: " + sku + ", oldSku: " + oldSku);

        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Static entry point that native code uses to acknowledge a purchase by its token.
     */
    public static void Acknowledge(String purchaseToken) {
        if (INSTANCE != null)
            INSTANCE.acknowledgePurchase(purchaseToken);
    }

    /**
     * The acknowledgement result is only logged; native code is not told whether it succeeded.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
            }
        });
    }

    /*
     * Native methods
     */
    public static native void cppInitializedCallback(Boolean success);

    public static native void cppRequestDetailsCallback(Sku[] sku_list);

    /**
     * Reached from processPurchases, which handles new purchases from onPurchasesUpdated; it
     * always receives an OK response code.
     */
    public static native void cppPurchaseCallback(int responseCode, PurchaseItem[] purchases_list);

    /**
     * Called once per stored purchase that matches the consumed token, carrying that purchase's
     * details.
     */
    public static native void cppConsumeCallback(int result, PurchaseItem res);

    /**
     * Reached through restorePurchases, which is used by queryPurchases and by the
     * ITEM_ALREADY_OWNED case of onPurchasesUpdated.
     */
    public static native void cppRequestRestoreCallback(PurchaseItem[] purchases_list);

    /**
     * Receives BillingResponseCode values from the purchase flow and from failed consumes.
     */
    public static native void cppPurchaseFailedCallback(int responseCode);
}
