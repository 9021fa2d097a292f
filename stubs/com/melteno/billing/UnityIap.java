/*
 * Stand-in for the billing module's entry point (com.melteno.billing.UnityIap), which can't be had
 * here. A purchase reports its start, then fails unpaid (NOT_PAID), unless a test's own call to
 * setPayForTest(true) lets it be paid: then it finishes with a test order of quantity 1. Callbacks
 * run on the main thread.
 */
package com.melteno.billing;

import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.Event;

import java.util.UUID;

public class UnityIap {
    private static final String TAG = "UnityIap";
    private static final UnityIap INSTANCE = new UnityIap();

    private final Event<UnityIapCallback> callbacks = new Event<>();
    private volatile boolean payForTest;

    public static UnityIap getInstance() {
        return INSTANCE;
    }

    public void addCallback(UnityIapCallback callback) {
        callbacks.addListener(callback);
    }

    /**
     * Test entry point: whether later purchases are paid. Off until a test turns it on.
     */
    public void setPayForTest(boolean pay) {
        payForTest = pay;
        Log.i(TAG, "setPayForTest " + pay);
    }

    /**
     * Test entry point: the user buys the product.
     */
    public void purchase(IUnitySkuDetails skuDetails) {
        String sku = skuDetails.getSku();
        boolean paid = payForTest;
        Log.i(TAG, "purchase " + sku + " paid=" + paid);
        AppContext.run(() -> {
            callbacks.notifyListeners(c -> c.onIapPurchaseDidStart(sku, skuDetails));
            if (paid) {
                IUnityPurchase purchase = new Purchase(sku, 1, UUID.randomUUID().toString());
                callbacks.notifyListeners(c -> c.onIapPurchaseDidFinish(purchase, skuDetails));
            } else {
                callbacks.notifyListeners(c -> c.onIapPurchaseDidFail(sku, skuDetails, "not paid", UnityBillingError.NOT_PAID));
            }
        });
    }

    private static class Purchase implements IUnityPurchase {
        private final String sku;
        private final int quantity;
        private final String orderId;

        Purchase(String sku, int quantity, String orderId) {
            this.sku = sku;
            this.quantity = quantity;
            this.orderId = orderId;
        }

        @Override
        public String getSku() {
            return sku;
        }

        @Override
        public int getQuantity() {
            return quantity;
        }

        @Override
        public String getOrderId() {
            return orderId;
        }

        /**
         * Only a test's call makes a purchase paid here, so every paid order is a test order.
         */
        @Override
        public boolean isTestOrder() {
            return true;
        }
    }
}
