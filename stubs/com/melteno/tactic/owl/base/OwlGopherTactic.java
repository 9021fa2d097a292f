/*
 * Stand-in for the ad service's loading strategy object (com.melteno.tactic.owl.base), which
 * can't be had here. The activity only creates one and hands it to DGAdMediationManager.init.
 */
package com.melteno.tactic.owl.base;

public class OwlGopherTactic {
}
