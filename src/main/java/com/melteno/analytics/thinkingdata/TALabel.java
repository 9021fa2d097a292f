/*
 * Holds a single constant, and ThinkingDataImpl maps label text to it with valueOf, so the only
 * accepted label is "DEFAULT".
 */
package com.melteno.analytics.thinkingdata;

/**
 * Names a ThinkingData instance; TA calls pass it as its name.
 */
public enum TALabel {
    DEFAULT
}
