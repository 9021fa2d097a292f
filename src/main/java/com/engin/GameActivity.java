/*
 * An abstract activity that subclasses complete with a content view and a way to run work on the
 * render thread. onCreate hides the system bars, calls MeltenoGameShow.init and starts the IP
 * lookup. The lookup's results come back through runOnRenderThread as onIP followed by onComplete.
 * initAd and requestRemoteConfig run only when a subclass calls them. Permission results go to
 * both the framework and Permissions.
 */
package com.engin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.melteno.common.util.HttpUtil;
import com.melteno.common.util.Util;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.tactic.owl.base.OwlGopherTactic;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONObject;

/**
 * Base of the game's activity: full screen, the IP lookup that gives the country, ads start,
 * remote config and permission results.
 */
public abstract class GameActivity extends Activity {
    private static final String TAG = "GameActivity";

    /**
     * Read by hideSystemUI inside onCreate, before any subclass code that follows super.onCreate
     * has run; a null result leaves the system bars as they are.
     */
    protected abstract ViewGroup getContentView();

    /**
     * Receives both lookup callbacks from the worker thread; the subclass decides which thread
     * actually runs them.
     */
    protected abstract void runOnRenderThread(Runnable runnable);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        MeltenoGameShow.init(this);
        lookUpIp();
    }

    /**
     * Asks the lookup service for this device's address and country off the main thread; a failed
     * lookup reports nothing.
     */
    private void lookUpIp() {
        String url = Util.getMetaData("com.melteno.ip.url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(() -> {
            try {
                // Missing fields do not cause a failure: optString gives "" and optBoolean gives
                // false, so a reply that holds only ip still reports, with an empty country and
                // cleanIP true.
                JSONObject json = new JSONObject(HttpUtil.get(url));
                String ip = json.optString("ip");
                String countryCode = json.optString("country_code");
                boolean vpn = json.optBoolean("vpn");
                boolean hosting = json.optBoolean("hosting");
                runOnRenderThread(() -> {
                    // cleanIP is true only when the address is neither VPN nor hosting; for
                    // example, vpn=false and hosting=true gives false. Both callbacks run in the
                    // same task, onIP first.
                    onIP(ip, countryCode, !vpn && !hosting);
                    onComplete(vpn, hosting);
                });
            } catch (Exception e) {
                Log.w(TAG, "ip lookup failed: " + e);
            }
        }, "ip-lookup").start();
    }

    /**
     * A subclass that overrides this must call super, or the country is never stored and
     * getCountryCode keeps its old value.
     */
    public void onIP(String ip, String country_code, boolean cleanIP) {
        UnitySta.setCountryCode(country_code);
    }

    /**
     * An empty hook for subclasses that receives the raw flags right after onIP.
     */
    public void onComplete(boolean vpn, boolean hosting) {
    }

    protected String getCountryCode() {
        return UnitySta.getCountryCode();
    }

    protected void initAd(OwlGopherTactic tactic, DGAdSettings settings) {
        DGAdMediationManager.INSTANCE.init(this, tactic, settings);
        // Passes the revenue of each reported ad to UnitySta once the manager is set up with this
        // activity.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(adInfo -> UnitySta.addAdRevenue(adInfo.getRevenue()));
    }

    protected void requestRemoteConfig() {
        AppConfig.requestRemoteConfig(this);
    }

    protected void hideSystemUI() {
        View view = getContentView();
        if (view != null) {
            // IMMERSIVE_STICKY together with HIDE_NAVIGATION and FULLSCREEN hides both bars and
            // lets a swipe show them only for a moment. The LAYOUT flags lay the content out as if
            // the bars were gone, so it does not jump when they appear.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework handles the result first, then Permissions receives the same arrays.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
