/* Stand-in for Play Billing 3 (com.android.billingclient), which no registry here serves: see README. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A billing stand-in that answers unpaid. Answers reach the listeners later on the main thread, as
 * the store's do. The catalogue is empty and no purchase is paid unless a test's own call says so
 * (the ...ForTest methods, which no main code calls).
 */
public class BillingClient {
    private static final String TAG = "BillingStandIn";

    private static final List<SkuDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchasePaid = false;
    private static int orderCount = 0;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: the products the store lists from now on. */
    public static synchronized void setCatalogueForTest(SkuDetails... products) {
        catalogue.clear();
        for (SkuDetails product : products) {
            catalogue.add(product);
        }
    }

    /** Test-only: the next purchase flow ends paid instead of cancelled. */
    public static synchronized void payNextPurchaseForTest() {
        nextPurchasePaid = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        Log.i(TAG, "startConnection");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult answer;
        final List<SkuDetails> found = new ArrayList<>();
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED);
        } else {
            answer = result(BillingResponseCode.OK);
            synchronized (BillingClient.class) {
                for (SkuDetails product : catalogue) {
                    if (params.getSkusList().contains(product.getSku())) {
                        found.add(product);
                    }
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(answer, found);
            }
        });
    }

    /**
     * The flow ends unpaid (USER_CANCELED) unless payNextPurchaseForTest was called; then the
     * product is bought and owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final BillingResult answer;
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (nextPurchasePaid) {
                nextPurchasePaid = false;
                orderCount++;
                try {
                    JSONObject json = new JSONObject()
                            .put("productId", params.getSku())
                            .put("orderId", "order-" + orderCount)
                            .put("purchaseToken", "token-" + orderCount)
                            .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                            .put("acknowledged", false);
                    Purchase purchase = new Purchase(json.toString(), "");
                    owned.add(purchase);
                    bought.add(purchase);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                answer = result(BillingResponseCode.OK);
            } else {
                answer = result(BillingResponseCode.USER_CANCELED);
            }
        }
        Log.i(TAG, "launchBillingFlow " + params.getSku() + " -> " + answer.getResponseCode());
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(answer, bought.isEmpty() ? null : bought);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            Purchase purchase = find(params.getPurchaseToken());
            code = BillingResponseCode.ITEM_NOT_OWNED;
            if (purchase != null) {
                synchronized (BillingClient.class) {
                    owned.remove(purchase);
                }
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult answer = result(code);
        Log.i(TAG, "consumeAsync " + params.getPurchaseToken() + " -> " + code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            Purchase purchase = find(params.getPurchaseToken());
            code = BillingResponseCode.ITEM_NOT_OWNED;
            if (purchase != null) {
                purchase.acknowledge();
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult answer = result(code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    private static synchronized Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
