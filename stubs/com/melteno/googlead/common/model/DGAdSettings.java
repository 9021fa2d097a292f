/*
 * Stand-in for the ad service's start settings (com.melteno.googlead.common.model), which can't be
 * had here. Made by DGAdSettingsBuilder.
 */
package com.melteno.googlead.common.model;

public class DGAdSettings {
    private final String countryCode;
    private final boolean debuggerEnabled;

    DGAdSettings(String countryCode, boolean debuggerEnabled) {
        this.countryCode = countryCode;
        this.debuggerEnabled = debuggerEnabled;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }
}
