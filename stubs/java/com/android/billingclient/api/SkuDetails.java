/* Stand-in for Play Billing 3 (com.android.billingclient), which no registry here serves: see README. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product listing, read from its JSON: productId, title, price, description. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
