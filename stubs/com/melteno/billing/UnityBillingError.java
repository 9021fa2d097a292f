/*
 * Stand-in for the billing module's error code (com.melteno.billing), which can't be had here.
 * The one error the stand-in gives: the purchase was not paid.
 */
package com.melteno.billing;

public enum UnityBillingError {
    NOT_PAID(1);

    private final int code;

    UnityBillingError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
