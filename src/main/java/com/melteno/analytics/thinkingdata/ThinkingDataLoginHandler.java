/*
 * Login and logout callbacks, which ThinkingData.addLoginEvent collects in a list.
 */
package com.melteno.analytics.thinkingdata;

public interface ThinkingDataLoginHandler {
    void onLoggedIn(String account);

    void onLoggedOut();
}
