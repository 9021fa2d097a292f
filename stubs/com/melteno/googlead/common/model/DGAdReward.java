/*
 * Stand-in for the ad service's reward record (com.melteno.googlead.common.model), which can't be
 * had here. The callers only pass it on; its text is logged.
 */
package com.melteno.googlead.common.model;

public class DGAdReward {
    private final String label;
    private final int amount;

    public DGAdReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
