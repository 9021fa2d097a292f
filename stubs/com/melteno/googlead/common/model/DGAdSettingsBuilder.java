/*
 * Stand-in for the ad service's settings builder (com.melteno.googlead.common.model), which can't
 * be had here.
 */
package com.melteno.googlead.common.model;

public class DGAdSettingsBuilder {
    private String countryCode;
    private boolean debuggerEnabled;

    public DGAdSettingsBuilder setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public DGAdSettingsBuilder isDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
        return this;
    }

    public DGAdSettings build() {
        return new DGAdSettings(countryCode, debuggerEnabled);
    }
}
