/*
 * Stand-in for the Adjust attribution SDK's attribution listener (com.adjust.sdk), which can't be
 * had here. One method, so a Kotlin or Java lambda implements it.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
