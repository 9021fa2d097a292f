/*
 * Adapts Columbus native banner ads to the AppLovin MAX banner adapter interface. loadAdViewAd
 * checks the activity and unit id, builds a ColumbusNativeBannerView whose listener is a
 * BannerViewListenerWrapper around the MAX listener, and starts a load with the bid response. The
 * wrapper turns the Columbus load, error, click and impression callbacks into MAX listener calls
 * and maps Columbus error types to MAX errors. The created view is held in a field until onDestroy
 * releases it, so each delegate instance tracks one banner at a time.
 */
package com.melteno.columbusadapter.columbus.delegate

import android.app.Activity
import android.text.TextUtils
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters
import com.melteno.columbusadapter.columbus.ColumbusNativeBannerView
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError

class DCBannerDelegate : DCDelegate(), MaxAdViewAdapter {

    /**
     * Set on each load and cleared in onDestroy; a second load replaces the reference without
     * destroying the earlier view.
     */
    private var nativeBannerView: ColumbusNativeBannerView? = null

    private fun logI(msg: () -> String) {
        DGAdLog.i("DCBannerDelegate", "Banner: ${msg.invoke()}")
    }

    private fun logE(e: Throwable?, msg: () -> String) {
        DGAdLog.e("DCBannerDelegate", "Banner: ${msg.invoke()} $e")
    }

    override fun loadAdViewAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        maxAdFormat: MaxAdFormat,
        activity: Activity?,
        maxAdViewAdapterListener: MaxAdViewAdapterListener
    ) {
        // Without an activity no banner view can be created, so MAX is told at once and nothing is
        // loaded.
        if (activity == null) {
            logE(null) { "loadAdViewAd, activity is null" }

            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        val unitId = getUnitId(maxAdapterResponseParameters)
        // TextUtils.isEmpty covers both null and "", so either case is reported as a configuration
        // error rather than attempting a load.
        if (TextUtils.isEmpty(unitId)) {
            logE(null) { "loadAdViewAd, unitId is empty" }

            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        nativeBannerView = ColumbusNativeBannerView.create(
            activity, unitId, BannerViewListenerWrapper(maxAdViewAdapterListener)
        )
        // The non-null assertion holds because the field was assigned on the line above; results
        // arrive later through the wrapper, not from this call.
        nativeBannerView!!.loadAd(maxAdapterResponseParameters.bidResponse)

        logI { "loadAdViewAd, unitId = $unitId, maxAdFormat = $maxAdFormat" }
    }

    override fun collectSignal(
        maxAdapterSignalCollectionParameters: MaxAdapterSignalCollectionParameters,
        activity: Activity?,
        maxSignalCollectionListener: MaxSignalCollectionListener?
    ) {
        logI { "collectSignal, unitId = ${getUnitId(maxAdapterSignalCollectionParameters)}" }
    }

    override fun onDestroy() {
        // Destroy errors are only logged so teardown never throws back into MAX, and the field is
        // cleared either way.
        try {
            nativeBannerView?.destroy()
        } catch (e: Throwable) {
            logE(e) { "onDestroy failed" }
        }

        nativeBannerView = null
    }


    class BannerViewListenerWrapper(private val listener: MaxAdViewAdapterListener) :
        ColumbusNativeBannerView.BannerListener {
        override fun onAdLoaded(ad: ColumbusNativeBannerView) {
            // 回调AppLovin广告加载成功事件
            val bannerView = ad.bannerView

            // A load that succeeds but yields no view is still reported to MAX as a load failure,
            // so MAX never receives a null view.
            if (bannerView != null) {
                listener.onAdViewAdLoaded(bannerView)
            } else {
                listener.onAdViewAdLoadFailed(MaxAdapterError.AD_DISPLAY_FAILED)
            }
        }

        override fun onAdError(
            ad: ColumbusNativeBannerView,
            error: NativeAdError?
        ) {
            // 回调AppLovin广告加载失败事件
            val maxError = toMaxAdapterError(error)
            listener.onAdViewAdLoadFailed(maxError)
        }

        override fun onAdClicked(ad: ColumbusNativeBannerView) {
            // 回调AppLovin广告点击事件
            listener.onAdViewAdClicked()
        }

        override fun onLoggingImpression(ad: ColumbusNativeBannerView) {
            listener.onAdViewAdDisplayed()
        }

        private fun toMaxAdapterError(error: NativeAdError?): MaxAdapterError {
            if (error == null) {
                return MaxAdapterError.UNSPECIFIED
            }

            // Maps NO_FILL to NO_FILL, NETWORK_ERROR to NO_CONNECTION and TIMEOUT_ERROR to
            // TIMEOUT; any other Columbus error becomes UNSPECIFIED.
            val maxErrorCode =
                if (error == NativeAdError.NO_FILL) MaxAdapterError.NO_FILL else if (error == NativeAdError.NETWORK_ERROR) MaxAdapterError.NO_CONNECTION else if (error == NativeAdError.TIMEOUT_ERROR) MaxAdapterError.TIMEOUT else MaxAdapterError.UNSPECIFIED

            // Keeps the Columbus error code and message alongside the MAX code, so a NO_FILL error
            // still carries the network's own code for logging.
            return MaxAdapterError(maxErrorCode, error.errorCode, error.errorMessage)
        }
    }
}
