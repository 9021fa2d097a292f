/*
 * Stand-in for the ad service's ad network kind (com.melteno.googlead.common.model), which can't
 * be had here. Named by its own choice of networks; the callers read getName().
 */
package com.melteno.googlead.common.model;

public enum DGAdPlatform {
    AdMob("admob"),
    Meta("meta");

    private final String name;

    DGAdPlatform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
