/*
 * Stand-in for the billing module's product details (com.melteno.billing), which can't be had
 * here. A plain holder a test makes to purchase with.
 */
package com.melteno.billing;

public class UnitySkuDetails implements IUnitySkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public UnitySkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
