/*
 * Stand-in for the billing module's product details interface (com.melteno.billing), which can't
 * be had here.
 */
package com.melteno.billing;

public interface IUnitySkuDetails {
    String getSku();

    long getPriceAmountMicros();

    String getPriceCurrencyCode();
}
