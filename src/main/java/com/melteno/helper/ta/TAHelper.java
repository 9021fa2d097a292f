/*
 * Connects the ThinkingData analytics tracker to app startup and forwards ad and in-app purchase
 * events to it. init runs at most once per process. It reads the banner-revenue flag from manifest
 * metadata, builds and starts the default tracker, and installs the TA implementation. It then
 * registers an ad mediation listener and a billing callback. Listeners added through addListener
 * get onInitialized either right away or when initDefaultTA finishes. The purchase callbacks share
 * sPurchasingSku and sPurchasingTransactionId, so fail and success events are tracked only for the
 * sku that onIapPurchaseDidStart last recorded.
 */
package com.melteno.helper.ta;

import android.content.Context;
import android.text.TextUtils;

import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.degoo.diguogameshow.MeltenoSta;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataConfig;
import com.melteno.analytics.thinkingdata.ThinkingDataImpl;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.analytics.thinkingdata.ThinkingDataLoginHandler;
import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.StringUtil;
import com.melteno.common.util.Util;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TAHelper {
    private static final String TAG = "TAHelper";

    /**
     * Manifest meta-data keys. The first three are read with Util.getMetaData in initDefaultTA,
     * and the banner one is read as a boolean (default false) in init.
     */
    public static final String THINKING_DATA_APP_ID = "com.melteno.thinkingdata.appid";
    public static final String THINKING_DATA_SERVER_URL = "com.melteno.thinkingdata.url";
    public static final String THINKING_BUNDLE_ID = "com.melteno.thinkingdata.bundleid";
    public static final String THINKING_BANNER_REVENUE = "com.melteno.thinkingdata.banner.revenue";

    /**
     * Set once in init before initDefaultTA runs. It decides both whether a BannerAdConfig is
     * attached and whether banner revenue reaches TA.recordBannerRevenue.
     */
    private static boolean enableBannerRevenue;

    /**
     * The sku that onIapPurchaseDidStart last recorded. Fail and finish callbacks for any other
     * sku return without tracking, and a matching callback sets this to null, so a second callback
     * for the same sku is also skipped.
     */
    private static String sPurchasingSku;
    /**
     * Built as a random UUID, a dash and the sku, e.g. "<uuid>-coins_100". It is added as
     * transaction_id to the recharge, recharge_fail and recharge_success events and keeps its
     * value until the next purchase start.
     */
    private static String sPurchasingTransactionId;
    /**
     * Observers of tracker initialization. addListener and initCompleted change or read this only
     * while holding the class lock.
     */
    private static final Event<Listener> listeners = new Event<>();
    /**
     * Read and written only under the class lock, in addListener and initCompleted. A listener
     * added before completion is notified by initCompleted, and one added after is called
     * directly, so each listener gets one onInitialized call.
     */
    private static boolean isInitCompleted;

    /**
     * compareAndSet lets only the first init call through, even across threads. Later calls log a
     * warning and return, so the tracker and the ad and billing listeners are never registered
     * twice.
     */
    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);

    /**
     * A listener added after initialization still gets onInitialized(null), immediately and on the
     * caller's thread.
     */
    public static synchronized void addListener(Listener l) {
        listeners.addListener(l);
        if (isInitCompleted) {
            l.onInitialized(null);
        }
    }

    public static void removeListener(Listener l) {
        listeners.removeListener(l);
    }

    /**
     * Sets the flag and notifies under the same lock as addListener, so no listener registered in
     * between can miss the notification.
     */
    private static synchronized void initCompleted() {
        isInitCompleted = true;
        listeners.notifyListeners(l -> l.onInitialized(null));
    }

    /**
     * Order matters here. enableBannerRevenue must be read before initDefaultTA builds the banner
     * config, and the ad and billing listeners are registered only after TA.setImpl has run inside
     * initDefaultTA.
     */
    public static void init() {
        if (!sInitialized.compareAndSet(false, true)) {
            DGLog.w(TAG, "init() already called, ignore.");
            return;
        }
        DGLog.i(TAG, "version : 1.0.5");

        // Defaults to false when the manifest has no such meta-data entry.
        enableBannerRevenue = Util.getMetaDataBoolean(THINKING_BANNER_REVENUE, false);

        //初始化
        initDefaultTA();
        TA.enableTrackRevenue(true);

        //添加广告监听
        addAdListener();
        addBillingListener();
    }

    private static void initDefaultTA() {
        AppContext.crashlyticsLog("initDefaultTA ...");

        Context context = AppContext.getContext();
        // Combines the manifest app id, server url and bundle id with the daily app-open count,
        // the country code and a rate taken from AppConfig.
        ThinkingDataConfig config = new ThinkingDataConfig()
                .setAppId(Util.getMetaData(THINKING_DATA_APP_ID))
                .setServerUrl(Util.getMetaData(THINKING_DATA_SERVER_URL))
                .setBundleId(Util.getMetaData(THINKING_BUNDLE_ID))
                .setAppOpenTime(UnitySta.getAppOpenTimesDaily())
                .setCountryCode(UnitySta.getCountryCode())
                .setRate(AppConfig.getTARate(AppContext.getContext()));

        // The remote settings fall back to true and "1:1,7:2" when AppConfig has no value for
        // those keys.
        if (enableBannerRevenue) {
            BannerAdConfig bannerAdConfig = new BannerAdConfig()
                    .setNeedTrackWithBack(AppConfig.getGameFunctionSetting(context, "sta_ta_banner_back_track", true))
                    .setTimeWindows(AppConfig.getGameFunctionSetting(context, "sta_ta_banner_time_windows", "1:1,7:2"));
            config.setBannerAdConfig(bannerAdConfig);
        }

        // Logging and debug mode are set on the shared DEFAULT instance before init, so they apply
        // from the first event.
        ThinkingData.sharedInstance(TALabel.DEFAULT).setLog(AppContext.getInstance().isEnableLog());
        ThinkingData.sharedInstance(TALabel.DEFAULT).setDebug(AppContext.getInstance().isDebug());
        ThinkingData.sharedInstance(TALabel.DEFAULT).init(config, new ThinkingDataListener() {
            @Override
            public boolean isOn() {
                // The MeltenoSta switch wins once MeltenoGameShow is initialized. Before that, the
                // per-country config decides. With no country code yet, tracking stays on.
                if (MeltenoGameShow.isInited()) {
                    return MeltenoSta.isTAOn();
                }

                String countryCode = UnitySta.getCountryCode();
                if (!TextUtils.isEmpty(countryCode)) {
                    return AppConfig.isTAOn(AppContext.getContext(), countryCode);
                }

                return true;
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                if (properties == null) {
                    properties = new JSONObject();
                }
                return properties;
            }

            @Override
            public int getUserActivateDay() {
                // Makes the day count start at one, e.g. 0 open days reported by UnitySta becomes
                // activate day 1.
                return UnitySta.getAppOpenDays() + 1;
            }
        });

        // Mirrors the TA account id into Adjust as the session callback parameter ta_account_id
        // while logged in, and removes it again on logout.
        ThinkingData.sharedInstance(TALabel.DEFAULT).addLoginEvent(new ThinkingDataLoginHandler() {
            @Override
            public void onLoggedIn(String account) {
                UnityAdjust.addSessionCallbackParameter("ta_account_id", account);
            }

            @Override
            public void onLoggedOut() {
                UnityAdjust.removeSessionCallbackParameter("ta_account_id");
            }
        });

        TA.setImpl(new ThinkingDataImpl());

        // Listeners hear about initialization once the login handler and TA.setImpl are attached,
        // so they can track and log in from onInitialized.
        initCompleted();
    }

    private static void addAdListener() {
        // 添加广告监听
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onSdkInitStart(String s) {

            }

            @Override
            public void onSdkInitComplete(String s) {

            }

            @Override
            public void onAdStartLoad(DGAdType dgAdType, String s) {

            }

            @Override
            public void onAdLoaded(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdLoadFailed(String placementId, String error) {
            }

            @Override
            public void onAdDisplayed(DGAdInfo adInfo) {
                // Only full-screen ad types are tracked as impressions, so banner displays produce
                // no impression event here.
                DGAdType adType = adInfo.getAdType();
                if (adType.isFullScreenAd()) {
                    TA.trackAdImpression(TALabel.DEFAULT.toString(), adInfo.getTransactionId(), adInfo.getUnitId(), adInfo.getAdType().name(), adInfo.getPlatform().getName(),
                            adInfo.getNetworkUnitId(), adInfo.getAdMedian().name(), adInfo.getToken(), adInfo.getCreativeId(), adInfo.getAdReviewCreativeId(), adInfo.getAdDspId(), adInfo.getAdDspName(), adInfo.getAdWaterfallTestName());
                }
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdHidden(DGAdInfo adInfo) {
                DGAdType adType = adInfo.getAdType();
                if (adType != null && adType.isFullScreenAd()) {
                    // Clears the playing_ad_id super property when a full-screen ad closes, so
                    // events tracked after the ad no longer carry it.
                    TA.unsetSuperProperty("playing_ad_id");
                    TA.trackAdDidClose(TALabel.DEFAULT.toString(), adInfo.getTransactionId(), adInfo.getUnitId(), adInfo.getAdType().name(), adInfo.getPlatform().getName(),
                            adInfo.getNetworkUnitId(), adInfo.getAdMedian().name(), adInfo.getToken(), adInfo.getCreativeId(), adInfo.getAdReviewCreativeId(), adInfo.getAdDspId(), adInfo.getAdDspName(), adInfo.getAdWaterfallTestName());
                }
            }

            @Override
            public void onAdClicked(DGAdInfo adInfo) {
                // Clicks and rewards are tracked for every ad type, with no full-screen check,
                // unlike displays, closes and revenue.
                TA.trackAdDidClick(TALabel.DEFAULT.toString(), adInfo.getTransactionId(), adInfo.getUnitId(), adInfo.getAdType().name(), adInfo.getPlatform().getName(),
                        adInfo.getNetworkUnitId(), adInfo.getAdMedian().name(), adInfo.getToken(), adInfo.getCreativeId(), adInfo.getAdReviewCreativeId(), adInfo.getAdDspId(), adInfo.getAdDspName(), adInfo.getAdWaterfallTestName());
            }

            @Override
            public void onUserRewarded(DGAdInfo adInfo, DGAdReward adReward) {
                TA.trackAdDidReward(TALabel.DEFAULT.toString(), adInfo.getTransactionId(), adInfo.getUnitId(), adInfo.getAdType().name(), adInfo.getPlatform().getName(),
                        adInfo.getNetworkUnitId(), adInfo.getAdMedian().name(), adInfo.getToken(), adInfo.getCreativeId(), adInfo.getAdReviewCreativeId(), adInfo.getAdDspId(), adInfo.getAdDspName(), adInfo.getAdWaterfallTestName());
            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponseFailure(DGAdInfo dgAdInfo) {

            }
        });
        // Full-screen ad revenue goes to trackAdRevenue with the eCPM. Banner revenue goes to
        // recordBannerRevenue with the raw revenue, but only when the manifest flag is on. Any
        // other ad type is dropped.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(dgAdInfo -> {
            if (dgAdInfo.getAdType().isFullScreenAd()) {
                TA.trackAdRevenue(TALabel.DEFAULT.toString(), dgAdInfo.getTransactionId(), dgAdInfo.getUnitId(), dgAdInfo.getAdType().name(), dgAdInfo.getPlatform().getName(),
                        dgAdInfo.getNetworkUnitId(), dgAdInfo.getEcpm(), dgAdInfo.getAdMedian().name(), dgAdInfo.getToken(), dgAdInfo.getCreativeId(), dgAdInfo.getAdReviewCreativeId(), dgAdInfo.getAdDspId(), dgAdInfo.getAdDspName(), dgAdInfo.getAdWaterfallTestName());
            } else if (enableBannerRevenue && dgAdInfo.getAdType() == DGAdType.Banner) {
                TA.recordBannerRevenue(dgAdInfo.getRevenue(), dgAdInfo.getAdMedian().name(), dgAdInfo.getPlatform().getName(), dgAdInfo.getUnitId(), dgAdInfo.getNetworkUnitId());
            }
        });
    }

    private static void addBillingListener() {
        // 添加付款监听
        UnityIap.getInstance().addCallback(new UnityIapCallback() {
            @Override
            public void onIapSetupDidFinish(boolean success) {

            }

            @Override
            public void onIapPurchaseDidFail(String productId, IUnitySkuDetails skuDetails, String errorMessage, UnityBillingError errorCode) {
                AppContext.crashlyticsLog("onIapPurchaseDidFail sku=%s error=%s errorCode=%s", productId, errorMessage, errorCode);

                // Matching against the pending sku ignores failures for purchases this helper did
                // not see start.
                if (!productId.equals(sPurchasingSku)) {
                    //不是我们点的
                    return;
                }
                sPurchasingSku = null;

                JSONObject properties = new JSONObject();
                // Defaults to true until a finished purchase stores false under is_first_pay.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                try {
                    properties.put("pay_reason", productId);
                    properties.put("is_first_pay", isFirstPay);
                    // Joins the error code and message with an underscore, e.g. code X and message
                    // "canceled" gives "X_canceled".
                    properties.put("pay_error", StringUtil.format("%s_%s", errorCode, errorMessage));
                    properties.put("pay_error_code", errorCode.getCode());
                    if (sPurchasingTransactionId != null) {
                        properties.put("transaction_id", sPurchasingTransactionId);
                    }

                    if (skuDetails != null) {
                        BigDecimal priceMicrosDecimal = new BigDecimal(skuDetails.getPriceAmountMicros());
                        // Converts micros to currency units, e.g. 1990000 micros / 1000000 = 1.99.
                        // Dividing by 10^6 always gives a terminating decimal, so the exact
                        // BigDecimal divide does not throw.
                        double priceAmount = priceMicrosDecimal.divide(new BigDecimal(1000000)).doubleValue();
                        properties.put("pay_type", skuDetails.getPriceCurrencyCode());
                        properties.put("pay_amount", priceAmount);
                    }
                } catch (JSONException ignored) {

                }
                TA.track(TALabel.DEFAULT.toString(), "recharge_fail", properties);
            }

            @Override
            public void onIapPurchaseDidStart(String productId, IUnitySkuDetails skuDetails) {
                AppContext.crashlyticsLog("onIapPurchaseDidStart sku=%s ...", productId);

                // A new start overwrites any pending sku and transaction id, so only the most
                // recent purchase attempt can be matched later.
                sPurchasingSku = productId;
                sPurchasingTransactionId = UUID.randomUUID().toString() + "-" + productId;

                JSONObject properties = new JSONObject();
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                try {
                    properties.put("pay_reason", productId);
                    // 三方渠道参数值true/false (true 首次购买, false 非首次购买)
                    properties.put("is_first_pay", isFirstPay);
                    if (sPurchasingTransactionId != null) {
                        properties.put("transaction_id", sPurchasingTransactionId);
                    }

                    if (skuDetails != null) {
                        BigDecimal priceMicrosDecimal = new BigDecimal(skuDetails.getPriceAmountMicros());
                        double priceAmount = priceMicrosDecimal.divide(new BigDecimal(1000000)).doubleValue();
                        properties.put("pay_type", skuDetails.getPriceCurrencyCode());
                        properties.put("pay_amount", priceAmount);
                    }
                } catch (JSONException ignored) {

                }
                TA.track(TALabel.DEFAULT.toString(), "recharge", properties);
            }

            @Override
            public void onIapPurchaseDidRevoke(IUnityPurchase purchase) {

            }

            @Override
            public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetails) {
                // With no sku details, nothing is tracked, the first-pay flag is left alone and
                // the pending sku stays set.
                if (skuDetails == null) {
                    return;
                }
                int quantity = purchase.getQuantity();

                BigDecimal priceMicrosDecimal = new BigDecimal(skuDetails.getPriceAmountMicros());
                double priceAmount = priceMicrosDecimal.divide(new BigDecimal(1000000)).doubleValue();

                // Total price for all units, e.g. 1.99 × 3 = 5.97. This value is logged, sent as
                // pay_amount and added to total_revenue.
                double revenue = (priceAmount * quantity);

                AppContext.crashlyticsLog("onIapPurchaseDidFinish sku=%s revenue=%f currency=%s orderId=%s isTestOrder=%s",
                        purchase.getSku(), revenue, skuDetails.getPriceCurrencyCode(), purchase.getOrderId(), purchase.isTestOrder());

                // The flag is cleared for every finished purchase that has sku details, even one
                // with a different sku. isFirstPay still holds the old value, so a first purchase
                // reports is_first_pay true.
                boolean isFirstPay = UserPrefs.getBoolForKey("is_first_pay", true);
                if (isFirstPay) {
                    UserPrefs.setBoolForKey("is_first_pay", !isFirstPay);
                }

                // Finishes for any sku other than the pending one stop here, after the first-pay
                // flag has already been updated.
                if (!purchase.getSku().equals(sPurchasingSku)) {
                    //不是我们点的
                    return;
                }
                sPurchasingSku = null;

                JSONObject properties = new JSONObject();
                try {
                    properties.put("pay_reason", purchase.getSku());
                    // 三方渠道参数值true/false (true 首次购买, false 非首次购买)
                    properties.put("is_first_pay", isFirstPay);
                    properties.put("pay_type", skuDetails.getPriceCurrencyCode());
                    properties.put("pay_amount", revenue);
                    properties.put("is_test_order", purchase.isTestOrder());
                    if (purchase.getOrderId() != null) {
                        properties.put("order_id", purchase.getOrderId());
                    }
                    if (sPurchasingTransactionId != null) {
                        properties.put("transaction_id", sPurchasingTransactionId);
                    }
                } catch (JSONException ignored) {

                }
                TA.track(TALabel.DEFAULT.toString(), "recharge_success", properties);

                JSONObject totalProp = new JSONObject();
                try {
                    totalProp.put("total_revenue", revenue);
                } catch (JSONException ignored) {
                }
                // userAdd adds to the user's stored total_revenue, so the profile accumulates
                // revenue across successful tracked purchases.
                TA.userAdd(TALabel.DEFAULT.toString(), totalProp);
            }

            @Override
            public void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases) {

            }

            @Override
            public void onIapQuerySkuDetailDidFail(String error) {

            }

            @Override
            public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] skuDetails) {

            }
        });
    }

    /**
     * Every call in this class passes null as the error.
     */
    public interface Listener {
        void onInitialized(String error);
    }
}
