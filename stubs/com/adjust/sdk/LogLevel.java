/*
 * Stand-in for the Adjust attribution SDK's log level (com.adjust.sdk), which can't be had here.
 */
package com.adjust.sdk;

/**
 * Only VERBOSE exists here. Adjust's LogLevel also has DEBUG, INFO, WARN and ERROR.
 */
public enum LogLevel {
    VERBOSE
}
