/*
 * Sets up the application process. onCreate hands off to the static onCreateBody. In a secondary
 * process, onCreateBody only runs the base onCreate. In the main process it calls setData before
 * the base onCreate, then sets up analytics, resources, Unity-bound listeners and deferred SDK
 * inits. Attribution results, Facebook results, permission results and account changes are
 * forwarded to UnityMessenger, mostly as JSON strings with "key" and "data" fields.
 * lastConfiguration is shared state: onCreateBody seeds it, and onConfigurationChanged diffs
 * against it and then replaces it. Memory and configuration callbacks are reported to TA as
 * events.
 */
package com.ixnotia.android.unity;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.bigc.daily.jigsaw.puzzles.R;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.FacebookException;
import com.cocos2d.melteno.template.FacebookListener;
import com.cocos2d.melteno.template.GameToolkit;
import com.cocos2d.melteno.template.NotificationDataConfig;
import com.cocos2d.melteno.template.UnityFB;
import com.melteno.adjusthelper.MeltenoAdjustHelper;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.common.AppContext;
import com.melteno.common.util.AppUtil;
import com.melteno.engage.growth.domain.Growth;
import com.melteno.googlereview.MeltenoReviewManager;
import com.melteno.helper.ta.TAHelper;
import com.melteno.sdk.TA;
import com.melteno.unityeventtracking.DGEventTracking;
import com.engin.UnityMessenger;
import com.ixnotia.android.Res;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.tinypiece.android.common.app.BaseApplication;
import com.zenbevio.melteno.ABTest;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalApplication extends BaseApplication {

    private final String TAG = "GlobalApplication";
    /**
     * Snapshot of the last configuration seen, replaced on every change so the next diff has a
     * baseline. It stays null in secondary processes, and until onCreateBody reaches its final try
     * block.
     */
    private Configuration lastConfiguration;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The diff is built before the snapshot is replaced, so it compares old to new. A copy
            // of newConfig is stored, not the object itself.
            String diff = ConfigurationChangeLogger.buildDiff(lastConfiguration, newConfig);
            lastConfiguration = new Configuration(newConfig);
            JSONObject props = new JSONObject();
            props.put("change_info", diff);
            TA.track(TALabel.DEFAULT.toString(), "app_config_changed", props);
        } catch (Exception e) {
            Log.e(TAG, "app_config_changed error ", e);
            // The snapshot is refreshed on failure too, so the next change is not diffed against
            // an older configuration.
            lastConfiguration = new Configuration(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            TA.track("app_low_memory", null);
        } catch (Exception e) {
            Log.e(TAG, "app_low_memory error ", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only these five trim levels are tracked. Other levels, such as TRIM_MEMORY_BACKGROUND,
        // get only the base handling.
        if (ComponentCallbacks2.TRIM_MEMORY_MODERATE == level
                || ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW == level
                || ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL == level
                || ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level
                || ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level) {
            try {
                JSONObject props = new JSONObject();
                props.put("tension_level", level);
                TA.track(TALabel.DEFAULT.toString(), "app_trim_memory", props);
            } catch (JSONException e) {
                Log.e(TAG, "app_trim_memory ", e);
            }
        }
    }

    @Override
    protected void initAttributionSdk() {
        initAdjust();
    }

    private void initAdjust() {
        // On each attribution callback, this first listener re-reads the attribution from
        // UnityAdjust as a JSON string and sends it to Unity under "attribution". A parse or send
        // failure is dropped silently.
        MeltenoAdjustHelper.INSTANCE.addListener(attribution -> {
            try {
                String attributionString = UnityAdjust.adjustGetAttribution();
                JSONObject json = new JSONObject();
                json.put("key", "attribution");
                json.put("data", new JSONObject(attributionString));
                UnityMessenger.onDataDidChange(json.toString());
            } catch (Exception ignored) {
            }
        });

        // This second listener derives the A/B code. If adgroup and creative are both empty, both
        // codes stay 0, except in debug builds, where abCode is random in 0..2 and buildCode is
        // versionCode. Otherwise both codes are parsed from the adgroup/creative pair. The result
        // is stored in ABTest and sent to Unity as "ab_code".
        MeltenoAdjustHelper.INSTANCE.addListener(attribution -> {
            int abCode = 0;
            int buildCode = 0;
            if (TextUtils.isEmpty(attribution.adgroup) && TextUtils.isEmpty(attribution.creative)) {
                if (AppContext.getInstance().isDebug()) {
                    abCode = new Random().nextInt(3);
                    buildCode = versionCode;
                }
            } else {
                String[] content = new String[]{attribution.adgroup, attribution.creative};
                abCode = ABTest.parseABCode(content);
                buildCode = ABTest.parseBuildCode(content);
            }
            ABTest.setABCode(abCode, buildCode);
            try {
                JSONObject json = new JSONObject();
                json.put("key", "ab_code");
                json.put("data", ABTest.getCode());
                UnityMessenger.onDataDidChange(json.toString());
            } catch (Exception ignored) {
            }
        });
        // init is passed versionCode, the same value the debug branch above uses as buildCode.
        MeltenoAdjustHelper.INSTANCE.init(this, versionCode);
    }

    private void initRes() {
        DDJni.setTipWaiting(getString(Res.string.tip_waiting));
        // NotificationDataConfig takes these ids positionally, so reordering the arguments changes
        // their meaning.
        GameToolkit.init(new NotificationDataConfig(
                Res.drawable.app_icon,
                Res.drawable.ic_notification_small,
                Res.launchActivityCls,
                Res.string.default_notification_channel_id,
                Res.string.ic_color_notification_small,
                Res.string.default_notification_channel_name,
                Res.drawable.app_icon,
                R.drawable.notification_play));
    }

    private void addListeners() {
        Permissions.addListener(UnityMessenger::onRequestPermissionsResult);

        // Cancel and error both send an empty id to Unity, so Unity cannot tell them apart. Graph
        // and friends results pass the error message, or null when there was no error.
        UnityFB.getInstance().addListener(new FacebookListener() {
            @Override
            public void onLoginDidSuccess(String id) {
                UnityMessenger.onFBLogin(id);
            }

            @Override
            public void onLoginDidCancel() {
                UnityMessenger.onFBLogin("");
            }

            @Override
            public void onLoginError(FacebookException e) {
                UnityMessenger.onFBLogin("");
            }

            @Override
            public void onGraphRequestResult(String path, JSONObject response, FacebookException error) {
                UnityMessenger.onFBGraphRequest(path, response, (error == null) ? null : error.getMessage());
            }

            @Override
            public void onFetchFriendsResult(JSONArray friends, FacebookException error) {
                UnityMessenger.onFBFetchFriends(friends, (error == null) ? null : error.getMessage());
            }
        });

        // Only account changes are forwarded. A JSON failure is recorded through AppContext rather
        // than thrown, and the event and level callbacks are empty.
        UnityGame.addListener(new UnityGame.Listener() {
            @Override
            public void onGameAccountDidChange(String id) {
                JSONObject json = new JSONObject();
                try {
                    json.put("key", "account_id");
                    json.put("data", id);
                    UnityMessenger.onDataDidChange(json.toString());
                } catch (JSONException e) {
                    AppContext.recordException(e);
                }
            }

            @Override
            public void onGameEvent(String eventName, String tracker) {
            }

            @Override
            public void onGameLevelDidChange(int gameLevel) {
            }

            @Override
            public void onUserLevelDidChange(int userLevel) {
            }
        });
    }

    /**
     * Takes the application explicitly because it is static. If the process name is known and
     * differs from the package name, only the base onCreate runs and the rest is skipped. An empty
     * process name falls through to full setup.
     */
    public static void onCreateBody(GlobalApplication application) {
        String processName = AppUtil.getProcessName(application);
        if (!TextUtils.isEmpty(processName)
                && !application.getApplicationInfo().packageName.equals(processName)) {
            application.superOnCreate();
            return;
        }
        // This runs before superOnCreate. "1.4.3" and 53 are repeated in the Growth init below
        // and must change together.
        application.setData(UnityPlayerActivity.class.getName(), false,
                "1.4.3", 53);
        application.superOnCreate();
        // TAHelper.init runs right after the base onCreate and before the app_create event below
        // is tracked.
        TAHelper.init();
        application.initRes();
        application.addListeners();
        UnityGame.setContext(application, UnityPlayerActivity.class.getName());
        // trackSdk wraps the Growth and review inits under the names "growth" and "google_review".
        // Review show and load results are routed to UnityMessenger.
        DGEventTracking.shared().trackSdk("growth", () -> Growth.INSTANCE.init("1.4.3", 53));
        //Init Google Review
        DGEventTracking.shared().trackSdk("google_review", () -> MeltenoReviewManager.INSTANCE.init(UnityMessenger::onGoogleReviewShowResult, UnityMessenger::onGoogleReviewLoadResult));
        try {
            // Seeds the snapshot so that the first onConfigurationChanged has a baseline instead
            // of null.
            application.lastConfiguration = new Configuration(application.getResources().getConfiguration());
            TA.track("app_create", null);
        } catch (Exception e) {
            Log.e("GlobalApplication", "app_create error ", e);
        }
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ixnotia/android/unity/GlobalApplication;->onCreate()V");
        // This override never calls super.onCreate directly; onCreateBody reaches it through
        // superOnCreate.
        DexBridge.appClassOnCreateBefore(this);
        onCreateBody(this);
    }

    // Lets the static onCreate body reach the superclass implementation
    private void superOnCreate() {
        super.onCreate();
    }

}
