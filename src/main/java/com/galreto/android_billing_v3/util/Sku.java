/*
 * Holds one store item's SKU, title, price and description as strings, each filled by its own
 * Set-prefixed setter; the price stays text.
 */
package com.galreto.android_billing_v3.util;

public class Sku
{
    private String mSku;
    private String mTitle;
    private String mPrice;
    private String mDescription;

    public Sku(){}

    public void SetPrice(String _price){
        mPrice = _price;
    }

    public void SetSku(String _sku){
        mSku = _sku;
    }

    public void SetTitle(String _title){
        mTitle = _title;
    }

    public void SetDescription(String _description){
        mDescription = _description;
    }
}
