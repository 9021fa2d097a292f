/*
 * Application base whose onCreate reads fields that only setData fills, so setData must run before
 * onCreate; otherwise AppContext.init gets null names, false and 0. Start recording and the
 * attribution hook follow AppContext.init, so they can rely on it.
 */
package com.tinypiece.android.common.app;

import android.app.Application;
import android.text.TextUtils;

import com.melteno.common.AppContext;
import com.melteno.common.util.AppUtil;
import com.zenbevio.melteno.UnitySta;

/**
 * Keeps the build values the app sets before onCreate, hands them to AppContext and, in the main
 * process, records the start and starts attribution.
 */
public class BaseApplication extends Application {
    private String gameActivityName;
    private boolean isDebug;
    private String versionName;
    protected int versionCode;

    public void setData(String gameActivityName, boolean isDebug, String versionName, int versionCode) {
        this.gameActivityName = gameActivityName;
        this.isDebug = isDebug;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this, gameActivityName, isDebug, versionName, versionCode);
        String processName = AppUtil.getProcessName(this);
        // An empty process name counts as the main process, so a failed name lookup still runs the
        // setup. A name other than the package name, such as the package plus ":remote", skips it.
        if (TextUtils.isEmpty(processName) || getPackageName().equals(processName)) {
            UnitySta.onAppStart();
            initAttributionSdk();
        }
    }

    /**
     * Hook for the app's attribution setup; runs in the main process only.
     */
    protected void initAttributionSdk() {
    }
}
