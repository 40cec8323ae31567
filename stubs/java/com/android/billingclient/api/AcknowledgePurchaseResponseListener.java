/* Stand-in for Play Billing 3 (com.android.billingclient), which no registry here serves: see README. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
