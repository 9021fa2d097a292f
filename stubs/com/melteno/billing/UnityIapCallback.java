/*
 * Stand-in for the billing module's callback interface (com.melteno.billing), which can't be had
 * here. The eight methods its implementers override.
 */
package com.melteno.billing;

public interface UnityIapCallback {
    void onIapSetupDidFinish(boolean success);

    void onIapPurchaseDidFail(String productId, IUnitySkuDetails skuDetails, String errorMessage, UnityBillingError errorCode);

    void onIapPurchaseDidStart(String productId, IUnitySkuDetails skuDetails);

    void onIapPurchaseDidRevoke(IUnityPurchase purchase);

    void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetails);

    void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases);

    void onIapQuerySkuDetailDidFail(String error);

    void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] skuDetails);
}
