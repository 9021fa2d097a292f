/*
 * Wraps one Columbus NativeAd as a banner drawn from an inflated layout and reports results to a
 * BannerListener. Construction first inflates the layout into a ViewDelegate, then creates the
 * NativeAd and routes its four events to private handlers. loadAd starts a load, with an optional
 * bid. A loaded ad is checked before the delegate fills the view and onAdLoaded fires; every
 * failure goes to onAdError instead.
 */
package com.melteno.columbusadapter.columbus

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.melteno.columbusadapter.R
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError
import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ

/**
 * Instances come only from create. Setup runs inside the constructor, so onAdError can reach the
 * listener before create has returned the object.
 */
class ColumbusNativeBannerView private constructor(
    private val context: Context,
    private val unitId: String,
    private val bannerListener: BannerListener
) {

    private var nativeAd: NativeAd? = null
    /**
     * Built before init runs initBanner. It is null when the layout id is 0 or inflation throws,
     * and then no NativeAd is created.
     */
    private val viewDelegate: ViewDelegate? = createBannerDelegate()

    init {
        initBanner()
    }

    interface BannerListener {
        fun onAdLoaded(ad: ColumbusNativeBannerView)
        fun onAdError(ad: ColumbusNativeBannerView, error: NativeAdError?)
        fun onAdClicked(ad: ColumbusNativeBannerView)
        fun onLoggingImpression(ad: ColumbusNativeBannerView)
    }

    /**
     * Null when no layout could be inflated; otherwise the same view is returned before and after
     * a load.
     */
    fun getBannerView(): View? = viewDelegate?.rootView

    /**
     * Checks run in order: blank unitId, missing view delegate, then a NativeAd constructor that
     * throws. Each one reports MEDIATION_ERROR and leaves nativeAd null.
     */
    private fun initBanner() {
        if (unitId.isBlank()) {
            DGAdLog.e(TAG, "unitId is empty")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (viewDelegate == null) {
            DGAdLog.e(TAG, "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }

        nativeAd = try {
            NativeAd(context, unitId)
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "Create native ad error $e")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }

        nativeAd?.setAdEventListener(object : AdListener {
            override fun onAdLoaded(nativeAd: NativeAd?) {
                this@ColumbusNativeBannerView.onNativeAdLoaded(nativeAd)
            }

            override fun onAdError(error: NativeAdError?) {
                this@ColumbusNativeBannerView.onNativeAdError(error)
            }

            override fun onAdClicked(nativeAd: NativeAd?) {
                this@ColumbusNativeBannerView.onNativeAdClicked(nativeAd)
            }

            override fun onLoggingImpression(nativeAd: NativeAd?) {
                this@ColumbusNativeBannerView.onNativeLoggingImpression(nativeAd)
            }
        })
    }

    /**
     * A null or empty bid loads without calling setBid. If nativeAd is null, because setup failed
     * or destroy ran, the listener gets MEDIATION_ERROR.
     */
    fun loadAd(bid: String?) {
        DGAdLog.i(TAG, "loadAd: bid = $bid")
        val nativeAd = this.nativeAd
        if (nativeAd == null) {
            DGAdLog.e(TAG, "loadAd: nativeAd is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (!TextUtils.isEmpty(bid)) {
            nativeAd.setBid(bid)
        }
        nativeAd.loadAd()
    }

    /**
     * Null, expired and not-loaded ads are each reported as NO_FILL, checked in that order. Only
     * an ad passing all three is bound, so the view is filled before onAdLoaded fires.
     */
    private fun onNativeAdLoaded(nativeAd: NativeAd?) {
        if (nativeAd == null) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD is Null! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        if (nativeAd.hasExpired()) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD has expired! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        if (!nativeAd.isAdLoaded()) {
            DGAdLog.e(TAG, "onNativeAdLoaded: AD is not loaded! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        val viewDelegate = this.viewDelegate
        if (viewDelegate == null) {
            DGAdLog.e(TAG, "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        DGAdLog.i(TAG, "onNativeAdLoaded: ad = $nativeAd")
        viewDelegate.bind(nativeAd)
        bannerListener.onAdLoaded(this)
    }

    /**
     * The SDK error is passed on as is, possibly null; the log uses 0, an empty message and false
     * for missing fields.
     */
    private fun onNativeAdError(error: NativeAdError?) {
        DGAdLog.e(TAG, "onNativeAdError: code = ${error?.errorCode ?: 0}, message = ${error?.errorMessage ?: ""}, isFromServerError = ${error?.isFromServerError ?: false}")
        bannerListener.onAdError(this, error)
    }

    private fun onNativeAdClicked(nativeAd: NativeAd?) {
        DGAdLog.i(TAG, "onNativeAdClicked: ad = $nativeAd")
        bannerListener.onAdClicked(this)
    }

    private fun onNativeLoggingImpression(nativeAd: NativeAd?) {
        DGAdLog.i(TAG, "onNativeLoggingImpression: ad = $nativeAd")
        bannerListener.onLoggingImpression(this)
    }

    /**
     * Exceptions from destroy are logged, and nativeAd is cleared either way; the inflated view is
     * kept.
     */
    fun destroy() {
        DGAdLog.i(TAG, "destroy")
        try {
            nativeAd?.destroy()
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "destroy error $e")
        }
        nativeAd = null
    }

    private fun createBannerDelegate(): ViewDelegate? {
        val bannerView = createBannerView() ?: return null
        return ViewDelegate(bannerView, unitId)
    }

    /**
     * A layout id of 0 means no layout. Inflating with a null parent drops the root's own params,
     * so width MATCH_PARENT and height WRAP_CONTENT are set here.
     */
    private fun createBannerView(): View? {
        if (LAYOUT_ID == 0) {
            DGAdLog.e(TAG, "Banner view id is 0")
            return null
        }
        return try {
            val bannerView = LayoutInflater.from(context).inflate(LAYOUT_ID, null)
            bannerView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            bannerView
        } catch (e: Throwable) {
            DGAdLog.e(TAG, "Create banner view error $e")
            null
        }
    }

    private class ViewDelegate(
        val rootView: View,
        val unitId: String
    ) {
        /**
         * An expired ad hides the whole root and binds nothing. Otherwise the root is shown, each
         * text field is filled or hidden, and icon and media are attached when their views exist.
         * The root then goes to registerViewForInteraction.
         */
        fun bind(nativeAd: NativeAd) {
            if (nativeAd.hasExpired()) {
                DGAdLog.e(TAG, "bind: AD has expired ! ")
                rootView.visibility = View.GONE
                return
            }
            DGAdLog.e(TAG, "bind: ad = $nativeAd")
            rootView.visibility = View.VISIBLE

            bindTextOrGone(R.id.titleView, nativeAd.adTitle)
            bindTextOrGone(R.id.bodyView, nativeAd.adBody)
            bindTextOrGone(R.id.brandView, nativeAd.adBrand)
            bindTextOrGone(R.id.sponsoredView, nativeAd.sponsored)
            bindTextOrGone(R.id.actionButton, nativeAd.adCallToAction)

            optImageView(R.id.iconView)?.let { iconView ->
                nativeAd.setIcon(iconView)
            }
            optMediaView(R.id.mediaView)?.let { mediaView ->
                mediaView.setNativeAd(nativeAd as cioccoiococ)
            }
            nativeAd.registerViewForInteraction(rootView)
        }

        /**
         * A missing id or a view that is not a TextView is skipped; null or empty text hides the
         * view, so the layout may omit any field.
         */
        private fun bindTextOrGone(id: Int, text: String?) {
            val textView = optTextView(id) ?: return
            if (text.isNullOrEmpty()) {
                textView.visibility = View.GONE
            } else {
                textView.visibility = View.VISIBLE
                textView.text = text
            }
        }

        private inline fun <reified T : View> optView(id: Int): T? = rootView.findViewById<View>(id) as? T
        private fun optTextView(id: Int): TextView? = rootView.findViewById<View>(id) as? TextView
        private fun optImageView(id: Int): ImageView? = rootView.findViewById<View>(id) as? ImageView
        private fun optMediaView(id: Int): MediaView? = rootView.findViewById<View>(id) as? MediaView
    }

    companion object {
        private const val TAG = "ColumbusNativeBannerView"

        /**
         * Mutable, so another layout can be set before create. Ids that are missing or of the
         * wrong view type are skipped during bind.
         */
        var LAYOUT_ID = R.layout.banner_columbus_native

        @JvmStatic
        fun create(
            context: Context,
            unitId: String,
            listener: BannerListener
        ): ColumbusNativeBannerView {
            return ColumbusNativeBannerView(context, unitId, listener)
        }
    }

}
