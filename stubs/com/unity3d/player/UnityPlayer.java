/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which ships inside
 * the Unity export and can't be had here. It is an empty FrameLayout that logs, under tag "Unity",
 * each call the hosting activity makes, and logs each message sent to the game with
 * UnitySendMessage as "<object>.<method> <message>". No game runs, so no input is consumed.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        Log.i(TAG, "UnityPlayer created");
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + " " + message);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "newIntent " + intent);
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(KeyEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent " + MotionEvent.actionToString(event.getAction()));
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Log.i(TAG, "onGenericMotionEvent " + MotionEvent.actionToString(event.getAction()));
        return false;
    }
}
