/*
 * Stand-in for the billing module's purchase interface (com.melteno.billing), which can't be had
 * here.
 */
package com.melteno.billing;

public interface IUnityPurchase {
    String getSku();

    int getQuantity();

    String getOrderId();

    boolean isTestOrder();
}
