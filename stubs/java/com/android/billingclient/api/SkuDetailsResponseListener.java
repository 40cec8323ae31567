/* Stand-in for Play Billing 3 (com.android.billingclient), which no registry here serves: see README. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
