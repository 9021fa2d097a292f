/*
 * Sets up the Adjust SDK once per process from manifest metadata. It sends each attribution change
 * to registered AdjustCallback listeners, Firebase, TA and the game-show ad layer. init builds an
 * AdjustConfig and gives a MeltenoAdjust instance an attribution listener, a revenue hook and a
 * track-URL forwarder. It hands that instance to UnityAdjust, starts it, and registers lifecycle
 * callbacks that drive Adjust.onResume and onPause. postInit is queued to run after init returns
 * and copies the TA distinct id and any stored attribution across.
 */
package com.melteno.adjusthelper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.cocos2d.melteno.template.UnityFirebase
import com.degoo.diguogameshow.AppConfig
import com.degoo.diguogameshow.MeltenoGameShow
import com.degoo.diguogameshow.MeltenoSta
import com.melteno.analytics.thinkingdata.TALabel
import com.melteno.common.AppContext
import com.melteno.common.Event
import com.melteno.common.util.Util
import com.melteno.sdk.TA
import com.zenbevio.melteno.Callback
import com.zenbevio.melteno.DGAdjustListener
import com.zenbevio.melteno.DGAdjustLog
import com.zenbevio.melteno.MeltenoAdjust
import com.zenbevio.melteno.EventType
import com.zenbevio.melteno.UnityActivityLifecycleCallbacks
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnitySta

import org.json.JSONException
import org.json.JSONObject

object MeltenoAdjustHelper {

    private val TAG = "MeltenoAdjustHelper"
    /**
     * Set before the app token check, so a first call with no Adjust_App_Token still counts as
     * done, and every later init call returns at once.
     */
    private var isInit = false
    private val event = Event<AdjustCallback>()
    /**
     * Stays null until init runs; here it is only read, for the isUseSandBox flag.
     */
    private var sharedPreferences: SharedPreferences? = null

    fun init(application: Application, versionCode: Int) {
        if (isInit) {
            return
        }
        sharedPreferences = application.getSharedPreferences("melteno_adjust_save", Context.MODE_PRIVATE)
        isInit = true
        DGAdjustLog.d("version", "4.38.3.8.1.0-refactor-decouple")
        DGAdjustLog.d(TAG, "initAdjust ...")
        AppContext.crashlyticsLog("initAdjust ...")

        val appToken = Util.getMetaData("Adjust_App_Token")
        if (TextUtils.isEmpty(appToken)) {
            return
        }

        // The environment comes from a stored flag, not from metadata; with no stored value it is
        // false, so production is used.
        val isUseSandBox = sharedPreferences?.getBoolean("isUseSandBox", false) ?: false

        val environment: String
        if (isUseSandBox) {
            DGAdjustLog.d(TAG, "使用沙盒环境")
            environment = AdjustConfig.ENVIRONMENT_SANDBOX
        } else {
            DGAdjustLog.d(TAG, "不使用沙盒环境")
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        }

        val config = AdjustConfig(application, appToken, environment)
        if (AppContext.getInstance().isEnableLog())
            config.setLogLevel(LogLevel.VERBOSE)
        // -1 marks a missing metadata entry. The app secret is set only when the id and all four
        // info values are present; if any one is missing, the config goes on without a secret.
        val appSecretId = Util.getMetaDataLong("Adjust_App_SecretId", -1)
        if (appSecretId != -1L) {
            val appSecretInfo1 = Util.getMetaDataLong("Adjust_App_SecretInfo1", -1)
            val appSecretInfo2 = Util.getMetaDataLong("Adjust_App_SecretInfo2", -1)
            val appSecretInfo3 = Util.getMetaDataLong("Adjust_App_SecretInfo3", -1)
            val appSecretInfo4 = Util.getMetaDataLong("Adjust_App_SecretInfo4", -1)
            if (appSecretInfo1 != -1L && appSecretInfo2 != -1L && appSecretInfo3 != -1L && appSecretInfo4 != -1L) {
                config.setAppSecret(
                    appSecretId,
                    appSecretInfo1,
                    appSecretInfo2,
                    appSecretInfo3,
                    appSecretInfo4
                )
            }
        }

        val adjust = MeltenoAdjust()
        // External listeners are notified first, then the analytics sinks. The interstitial
        // handling at the end runs only once MeltenoGameShow is initialized.
        config.setOnAttributionChangedListener { attribution ->
            AppContext.crashlyticsLog("onAttributionChanged %s", attribution.network)
            event.notifyListeners {
                it.onAttributionChanged(attribution)
            }
            UnityFirebase.setAttribution(
                attribution.adid,
                attribution.network,
                attribution.campaign,
                attribution.adgroup,
                attribution.creative,
                attribution.trackerName,
                attribution.clickLabel
            )
            // Only the network name is handed to MeltenoGameShow.pending, under the key network.
            MeltenoGameShow.pending("network", attribution.network)
            TA.setAttribution(TALabel.DEFAULT.toString(), attribution.adid, attribution.network, attribution.campaign, attribution.adgroup, attribution.creative, attribution.trackerName, attribution.clickLabel)

            // A JSON failure while building these user properties is logged and skipped; the
            // interstitial step below still runs.
            val properties = JSONObject()
            try {
                properties.put("adjust_id", attribution.adid)
                properties.put("tracker_name", attribution.trackerName)
                properties.put("network_name", attribution.network)
                properties.put("campaign_id", attribution.campaign)
                UnityFirebase.property(properties)
            } catch (e: JSONException) {
                Log.e("AnalyticsFirebase", "onAttributionChanged: " + e)
            }
            if (!MeltenoGameShow.isInited())
                return@setOnAttributionChangedListener
            // Runs only when the local interstitial setting is on and the
            // com.melteno.dcb.interstitial.on metadata flag is true, where absent means false. A
            // non-organic user gets an interstitial cached. An organic user gets one cached only
            // in debug builds; in other builds interstitials are disabled.
            if (AppConfig.getIsLocalCBInterstititial() && Util.getMetaDataBoolean("com.melteno.dcb.interstitial.on", false)) {
                if (!UnityAdjust.isOrganic()) {
                    MeltenoGameShow.cacheInterstitial()
                } else {
                    if (AppContext.getInstance().isDebug()) {
                        MeltenoGameShow.cacheInterstitial()
                    } else {
                        MeltenoGameShow.setInterstitialEnable(false)
                    }
                }
            }
        }
        // For NORMAL_EVENT the current ad revenue from UnitySta is set on the event before
        // sending. Other event types pass unchanged, and the same event object is returned.
        adjust.setListener(object : DGAdjustListener {
            override fun onEventWillSend(adjustEvent: AdjustEvent, eventType: EventType): AdjustEvent {
                if (eventType == EventType.NORMAL_EVENT) {
                    val adRevenue = UnitySta.getAdRevenue()
                    adjust.setRevenue(adjustEvent, adRevenue)
                }
                return adjustEvent
            }
        })
        // Each track URL the SDK reports is sent on through MeltenoSta as an HTTP GET.
        adjust.setTrackUrlListener(object : Callback<String> {
            override fun onCallback(url: String) {
                MeltenoSta.forwardHttpGet(url)
            }
        })

        // UnityAdjust gets this implementation before onCreate starts it with the config.
        UnityAdjust.getInstance().setImpl(adjust)
        adjust.onCreate(application, config)

        // The resume and pause calls feed Adjust's session tracking; the create and destroy
        // overrides only write crashlytics breadcrumbs.
        application.registerActivityLifecycleCallbacks(object :
            UnityActivityLifecycleCallbacks() {

            override fun onActivityResumed(activity: Activity) {
                AppContext.crashlyticsLog("onActivityResumed %s", activity)
                Adjust.onResume()
            }

            override fun onActivityPaused(activity: Activity) {
                AppContext.crashlyticsLog("onActivityPaused %s", activity)
                Adjust.onPause()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                AppContext.crashlyticsLog("onActivityCreated %s", activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                AppContext.crashlyticsLog("onActivityDestroyed %s", activity)
            }
        })

        // A zero delay still defers postInit to a later pass of the handler's queue, after init
        // returns. It is reached only when an app token was found.
        AppContext.getInstance().handler.postDelayed({ postInit() }, 0)
    }

    /**
     * Adds the TA distinct id as the ta_distinct_id session callback parameter when it is
     * non-empty. It then pushes any attribution Adjust already holds to TA without waiting for the
     * listener.
     */
    private fun postInit() {
        DGAdjustLog.d(TAG, "postInit ...")
        val distinctId = TA.getDistinctId()
        if (!TextUtils.isEmpty(distinctId)) {
            DGAdjustLog.d(TAG, "addSessionCallbackParameter ta_distinct_id = $distinctId")
            UnityAdjust.addSessionCallbackParameter("ta_distinct_id", distinctId)
        }
        val attribution: AdjustAttribution? = Adjust.getAttribution()
        if (attribution != null) {
            TA.setAttribution(TALabel.DEFAULT.toString(), attribution.adid, attribution.network, attribution.campaign, attribution.adgroup, attribution.creative, attribution.trackerName, attribution.clickLabel)
        }
    }

    /**
     * Registered callbacks are told of each attribution change before Firebase and TA are updated.
     */
    fun addListener(callback: AdjustCallback) {
        event.addListener(callback)
    }

    fun removeListener(callback: AdjustCallback) {
        event.removeListener(callback)
    }
}
