/*
 * Stand-in for the Facebook sign-in bridge's error (com.cocos2d.melteno.template), which can't be
 * had here.
 */
package com.cocos2d.melteno.template;

public class FacebookException extends Exception {
    public FacebookException(String message) {
        super(message);
    }
}
