/*
 * A single static instance holds all state. init wires it to an Application and registers
 * lifecycle callbacks that track the one resumed activity. Static helpers give the context, a
 * main-thread Handler and Crashlytics reporting. Until init runs, getContext returns null and
 * appConfig is the empty default: no activity name, not debug, version "" and code 0.
 */
package com.melteno.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melteno.common.util.StringUtil;
import com.zenbevio.melteno.UnityActivityLifecycleCallbacks;

/**
 * Holds the application, its build values and the resumed activity for the SDK modules. A new
 * init replaces the application, so a later Application takes effect.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    private Application application;
    private AppConfig appConfig = new AppConfig(null, false, "", 0);
    /**
     * Written only by the lifecycle callbacks on the main thread; it is null while no activity is
     * resumed.
     */
    private Activity resumedActivity;
    private final Application.ActivityLifecycleCallbacks activityCallbacks = new UnityActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Compared so that a late pause of an older activity does not clear a newer one: if A
            // resumes, then B resumes, then A pauses, B is kept.
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }
    };

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static void init(Application application, String gameActivityName, boolean isDebug, String versionName, int versionCode) {
        // Unregistering first means that calling init twice, even with the same Application,
        // leaves only one registration.
        if (INSTANCE.application != null) {
            INSTANCE.application.unregisterActivityLifecycleCallbacks(INSTANCE.activityCallbacks);
        }
        INSTANCE.application = application;
        INSTANCE.appConfig = new AppConfig(gameActivityName, isDebug, versionName, versionCode);
        // Cleared because the new registration has not seen a resume yet; the next
        // onActivityResumed sets it.
        INSTANCE.resumedActivity = null;
        application.registerActivityLifecycleCallbacks(INSTANCE.activityCallbacks);
    }

    public static Context getContext() {
        return INSTANCE.application;
    }

    public boolean isDebug() {
        return appConfig.isDebug();
    }

    public boolean isEnableLog() {
        // Logging follows the debug flag, and there is no separate switch.
        return isDebug();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Handler getHandler() {
        // Returns a new Handler on every call, but all of them post to the same main looper, so
        // callers do not need to keep one.
        return new Handler(Looper.getMainLooper());
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted to the main thread.
     */
    public static void run(Runnable runnable) {
        // Compares loopers to detect the main thread; a background thread with no looper gets null
        // here, so its work is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            INSTANCE.getHandler().post(runnable);
        }
    }

    public static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void recordException(String message) {
        // Wraps the text in a new Exception, so the recorded stack trace starts here, inside this
        // method.
        recordException(new Exception(message));
    }

    public static void crashlyticsLog(String format, Object... args) {
        FirebaseCrashlytics.getInstance().log(StringUtil.format(format, args));
    }

    /**
     * The four values the application hands to BaseApplication.setData.
     */
    public static class AppConfig {
        private final String gameActivityName;
        private final boolean isDebug;
        private final String versionName;
        private final int versionCode;

        /**
         * Fields are set once and never change; init replaces the whole object rather than editing
         * it.
         */
        public AppConfig(String gameActivityName, boolean isDebug, String versionName, int versionCode) {
            this.gameActivityName = gameActivityName;
            this.isDebug = isDebug;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        public boolean isDebug() {
            return isDebug;
        }
    }
}
