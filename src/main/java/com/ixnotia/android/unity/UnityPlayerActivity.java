/*
 * Hosts the Unity player in an activity. onCreate builds the UnityPlayer and makes it the content
 * view before the base GameActivity onCreate runs. It then starts link, remote-config, consent and
 * notification setup. Ad initialisation is held in a DGCountDownTask created with a count of 2,
 * which onComplete and onIP each count down. Lifecycle, focus, memory, configuration and input
 * events are forwarded to mUnityPlayer. Most lifecycle steps are also tracked as TA events, and a
 * tracking failure there is only logged.
 */
package com.ixnotia.android.unity;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cocos2d.melteno.template.SHNotification;
import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.FGHelper;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.common.AppContext;
import com.melteno.common.util.DGCountDownTask;
import com.melteno.common.util.Util;
import com.melteno.engage.te.domain.ABTestHelper;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.googlead.common.model.DGAdSettingsBuilder;
import com.melteno.helper.TaichiHelper;
import com.melteno.helper.ToolKitHelper;
import com.melteno.privacy.DgCMP;
import com.melteno.privacy.PrivacyManager;
import com.melteno.sdk.TA;
import com.melteno.sdk.TAForwardingListener;
import com.melteno.tactic.owl.base.OwlGopherTactic;
import com.melteno.unityeventtracking.DGEventTracking;
import com.engin.GameActivity;
import com.zenbevio.melteno.UnitySta;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityPlayerActivity extends GameActivity implements IUnityPlayerLifecycleEvents {

    private final String TAG = "UnityPlayerActivity";
    /**
     * Assigned in onCreate. Every lifecycle and input override below dereferences it, so each
     * assumes onCreate has already run.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Null until onCreate assigns it, which is why onComplete and onIP check for null before
     * counting down.
     */
    private DGCountDownTask countDownTask;

    @Override
    protected ViewGroup getContentView() {
        // Gives the base class the Unity player as its content view. This is null if called before
        // onCreate assigns the player.
        return mUnityPlayer;
    }

    @Override
    protected void runOnRenderThread(Runnable runnable) {
        FGHelper.runOnUIThread(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set. The short-edges cutout mode
        // only exists from API 28 (P), hence the version check.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // The "unity" extra is rewritten before the player is constructed, so whatever
        // updateUnityCommandLineArguments returns is already in the intent at that point.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        // The player is created and set as content before super.onCreate, so getContentView
        // returns a non-null view while the base class runs.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        super.onCreate(savedInstanceState);
        initBaseLink();
        // With a count of 2, this callback waits on both onComplete and onIP. It then builds ad
        // settings from the current country code and the debug flag, starts ads with an
        // OwlGopherTactic, and adds the A/B-test ad listener.
        countDownTask = new DGCountDownTask(2, inSync -> {
            DGAdSettings settings = new DGAdSettingsBuilder()
                    .setCountryCode(getCountryCode())
                    .isDebuggerEnabled(AppContext.getInstance().getAppConfig().isDebug())
                    .build();
            initAd(new OwlGopherTactic(), settings);
            ABTestHelper.TEAddAdListener();
        });
        requestRemoteConfig();
        // When remote config arrives, it reads ad_cmp_on (default false) and
        // ad_cmp_continues_times. The latter is read as a float with default 0 and cast to int, so
        // 2.9 becomes 2. Then, on the UI thread, it initialises the consent prompt and tracks when
        // it is shown and which choice is made.
        AppConfig.addListener(config -> {
            boolean cmpOn = AppConfig.getGameFunctionSetting(this, "ad_cmp_on", false);
            int cmpContinuesTimes = (int) AppConfig.getGameFunctionSetting(this, "ad_cmp_continues_times", 0f);
            runOnUiThread(() -> DGEventTracking.shared().trackSdk("privacy", () -> {
                PrivacyManager.getInstance().initCMP(this, cmpOn, cmpContinuesTimes);
                PrivacyManager.getInstance().setCMPListener(new DgCMP.CMPListener() {
                    @Override
                    public void onCMPShow(boolean isFirstCMP) {
                        try {
                            JSONObject props = new JSONObject();
                            // isFirstCMP maps to "first" or "later". Any failure to build or track
                            // the event is swallowed so the consent flow continues.
                            props.put("show_order", isFirstCMP ? "first" : "later");
                            TA.track(TALabel.DEFAULT.toString(), "android_cmp_show", props);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onCMPDismiss(boolean status) {
                        try {
                            JSONObject props = new JSONObject();
                            props.put("android_cmp_choice", status ? "consent" : "notConsent");
                            TA.track(TALabel.DEFAULT.toString(), "android_cmp_choice", props);
                        } catch (Exception ignore) {
                        }
                    }
                });
            }));
        });
        SHNotification.createNotificationDefaultChannel(this);
        try {
            TA.track("game_activity_create", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_create error ", e);
        }
    }

    private void initBaseLink() {
        // Both values come from Util.getMetaData. If either is empty, BaseLink is not initialised
        // and no TA forwarding listener is added.
        String staId = Util.getMetaData("MeltenoTrack_App_ID");
        String signKey = Util.getMetaData("BaseLink_Sign_key");
        if (TextUtils.isEmpty(staId) || TextUtils.isEmpty(signKey)) {
            Log.e("BaseLink", "initBaseLink error: staId or signKey is null");
            return;
        }
        BaseLinkHelper.initBaseLink(staId, signKey, new BaseLinkHelper.AnalyticsEventListener() {
            @Override
            public void onSetSuperProperties(JSONObject properties) {
            }

            @Override
            public void onTrack(String event, JSONObject properties) {
            }
        });
        // When baselink_taforward_enable is on (the default is true), TA's forwarded track events
        // are passed on to BaseLinkHelper.controlTrack. Every other forwarding callback is empty.
        if (AppConfig.getGameFunctionSetting(AppContext.getContext(), "baselink_taforward_enable", true)) {
            TA.addForwardingListener(new TAForwardingListener() {
                @Override
                public void onLogin(String accountId) {
                }

                @Override
                public void onLogout() {
                }

                @Override
                public void onTrack(final String event, JSONObject properties) {
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d("BaseLinkAnalytics TAForwarding", " eventName = " + event + " jsonObject = " + properties.toString());
                    }
                    BaseLinkHelper.controlTrack(event, properties);
                }

                @Override
                public void onUserSet(JSONObject properties) {
                }

                @Override
                public void onUserSetOnce(JSONObject properties) {
                }

                @Override
                public void onUserAdd(JSONObject properties) {
                }

                @Override
                public void onUserAppend(JSONObject properties) {
                }

                @Override
                public void onUserUnset(String[] property) {
                }

                @Override
                public void onUserDelete() {
                }

                @Override
                public void onSetSuperProperties(JSONObject properties) {
                }

                @Override
                public void onUnsetSuperProperties(String[] propertyName) {
                }

                @Override
                public void onClearSuperProperties() {
                }
            });

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is started after the activity's own onStart, and the same order is used for
        // pause, resume and stop.
        mUnityPlayer.onStart();
        try {
            TA.track("game_activity_start", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_start error ", e);
        }
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When Unity unloads, the task is moved to the background instead of finishing the
        // activity.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Quitting Unity kills the whole process, so no later lifecycle callback of this activity
        // runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored as the activity's intent before the player gets it, so
        // getIntent returns it from then on.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The destroy event is tracked while the player still exists, then the player is destroyed
        // before super.onDestroy.
        try {
            TA.track("game_activity_destroy", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_destroy error ", e);
        }
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.onPause();
        try {
            TA.track("game_activity_pause", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_pause error ", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.onResume();
        try {
            TA.track("game_activity_resume", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_resume error ", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUnityPlayer.onStop();
        try {
            TA.track("game_activity_stop", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_stop error ", e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            TA.track("game_activity_restart", null);
        } catch (Exception e) {
            Log.e(TAG, "game_activity_restart error ", e);
        }
    }

    @Override
    public void onComplete(boolean vpn, boolean hosting) {
        super.onComplete(vpn, hosting);
        // This is one of the two count-downs that gate ad setup. The null check guards against a
        // callback arriving before countDownTask is assigned.
        if (countDownTask != null) {
            countDownTask.countDown();
        }
    }

    @Override
    public void onIP(String ip, String country_code, boolean cleanIP) {
        super.onIP(ip, country_code, cleanIP);
        if (countDownTask != null) {
            countDownTask.countDown();
        }

        // After its count-down, onIP also starts the toolkit and taichi inits with the country
        // code and UnitySta's activate time.
        DGEventTracking.shared().trackSdk("toolkit", () -> ToolKitHelper.init(getApplication(), getCountryCode(), UnitySta.getAppActivateTime()));

        DGEventTracking.shared().trackSdk("taichi", () -> TaichiHelper.init(getApplication(), getCountryCode(), UnitySta.getAppActivateTime()));
    }

    private int getAppOpenHours() {
        // Returns whole hours since UnitySta's activate time, truncated, so 90 minutes gives 1. A
        // clock set earlier than the stored time gives 0 instead of a negative value.
        long now = System.currentTimeMillis();
        long oldTime = UnitySta.getAppActivateTime();
        if (now < oldTime) {
            return 0;
        }
        return (int) ((now - oldTime) / (60 * 60 * 1000));
    }

    // Low Memory Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level asks the player to free memory. All five listed levels
        // are sent to Unity's "UnityMessenger" object, with the level as a decimal string.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
        if (ComponentCallbacks2.TRIM_MEMORY_MODERATE == level
                || ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW == level
                || ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL == level
                || ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level
                || ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level) {
            UnityPlayer.UnitySendMessage("UnityMessenger", "onTrimMemory", Integer.toString(level));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        // Regaining focus hides the system UI again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events are injected straight into the player. Other key events
        // take the normal dispatch path, which reaches the onKeyDown and onKeyUp overrides below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key, touch and generic-motion handling return the player's result without calling super,
        // so the activity's default handling, such as back-key handling, does not run.
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.onGenericMotionEvent(event);
    }

    /**
     * A hook for subclasses to alter the "unity" extra before the player is built. Here it returns
     * the value unchanged, which is null when the extra is absent.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
