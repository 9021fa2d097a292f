/*
 * Keeps one static waiting-tip text, and each setTipWaiting call replaces the previous one.
 */
package com.cocos2d.melteno.template;

public class DDJni {
    private static String tipWaiting;

    /**
     * Keeps the text the game shows while it waits.
     */
    public static void setTipWaiting(String tip) {
        tipWaiting = tip;
    }
}
