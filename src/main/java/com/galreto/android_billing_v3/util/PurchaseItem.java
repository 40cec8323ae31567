/*
 * Holds one purchase's order id, SKU, token and raw JSON as strings, each written by its own
 * setter; the class offers no getters.
 */
package com.galreto.android_billing_v3.util;

public class PurchaseItem
{
    private String mOrderId;
    private String mSku;
    private String mToken;
    private String mOriginalJson;

    public PurchaseItem(){ }

    public void setOrderId(String _orderId){
        mOrderId = _orderId;
    }

    public void setSku(String _sku){
        mSku = _sku;
    }

    public void setToken(String _token){
        mToken = _token;
    }

    public void setOriginalJson(String _json){
        mOriginalJson = _json;
    }
}
