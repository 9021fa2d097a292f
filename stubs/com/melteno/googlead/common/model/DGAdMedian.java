/*
 * Stand-in for the ad service's mediation kind (com.melteno.googlead.common.model), which can't be
 * had here. The callers read name().
 */
package com.melteno.googlead.common.model;

public enum DGAdMedian {
    AdMob,
    Max
}
