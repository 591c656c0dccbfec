/*
 * Loads Google Mobile Ads banners and native ads unless a remove-ads purchase exists, and fills
 * native ad layouts from the loaded ad. On the banner path, loadBanner asks createAdRequest for a
 * request. A null request hides the view; otherwise the banner loads and a BannerAdListener sends
 * its lifecycle events to analytics under the activity name. On the native path, loadNativeAd
 * builds an AdLoader from a unit id in string resources. Each delivered ad goes through
 * onNativeAdLoaded, which fills the view with populateNativeAd and then passes the ad to the
 * optional handler.
 */
package app.ads

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.analytics.Analytics
import app.dao.UserPurchaseDao
import app.popup.LogHelper
import com.selrivio.puzzle.sudoku.R.id as ViewIds
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.model.Callback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Helper to load banner ads and to load and populate native ads.
 */
object NativeAdHelper {
    /**
     * Looks up each asset view by id and registers it on the NativeAdView, then copies the
     * matching ad asset into it. A missing call to action, star rating or advertiser becomes
     * INVISIBLE, so it keeps its layout space. A missing icon becomes GONE and gives its space up.
     * Each present asset is set before its view is made VISIBLE.
     */
    private fun populateNativeAd(nativeAd: NativeAd, nativeAdView: NativeAdView) {
        val mediaView = nativeAdView.findViewById<MediaView>(ViewIds.media)
        nativeAdView.mediaView = mediaView
        mediaView.setMediaContent(nativeAd.mediaContent)
        nativeAdView.headlineView = nativeAdView.findViewById<View>(ViewIds.headline) as TextView
        nativeAdView.callToActionView = nativeAdView.findViewById<View>(ViewIds.callToAction) as TextView
        nativeAdView.iconView = nativeAdView.findViewById<View>(ViewIds.icon) as ImageView
        nativeAdView.starRatingView = nativeAdView.findViewById<View>(ViewIds.starRating) as RatingBar
        nativeAdView.advertiserView = nativeAdView.findViewById<View>(ViewIds.advertiser) as TextView
        (nativeAdView.headlineView as TextView).text = nativeAd.headline
        if (nativeAd.callToAction == null) {
            nativeAdView.callToActionView.visibility = View.INVISIBLE
        } else {
            nativeAdView.callToActionView.visibility = View.VISIBLE
            (nativeAdView.callToActionView as TextView).text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            nativeAdView.iconView.visibility = View.GONE
        } else {
            (nativeAdView.iconView as ImageView).setImageDrawable(nativeAd.icon!!.drawable)
            nativeAdView.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.starRating == null) {
            nativeAdView.starRatingView.visibility = View.INVISIBLE
        } else {
            (nativeAdView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            nativeAdView.starRatingView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            nativeAdView.advertiserView.visibility = View.INVISIBLE
        } else {
            (nativeAdView.advertiserView as TextView).text = nativeAd.advertiser
            nativeAdView.advertiserView.visibility = View.VISIBLE
        }
        // Attaching the ad comes last, so every asset view above is already registered when the ad
        // is bound to the view.
        nativeAdView.setNativeAd(nativeAd)
    }

    /**
     * The view is filled before the handler runs, so the handler sees a populated view. A null
     * nativeAdView throws at the !! here.
     */
    private fun onNativeAdLoaded(
        nativeAdView: NativeAdView?,
        newAdHandler: Callback?,
        nativeAd: NativeAd
    ) {
        populateNativeAd(nativeAd, nativeAdView!!)
        newAdHandler?.call(nativeAd)
    }

    /**
     * A null result means a remove-ads purchase exists, and callers read it as "show no ad".
     * Otherwise this returns a plain request with no extra targeting.
     */
    fun createAdRequest(): AdRequest? {
        return if (UserPurchaseDao.hasRemoveAdsPurchase()) {
            null
        } else {
            AdRequest.Builder().build()
        }
    }

    /**
     * activityName only prefixes event names. For example, "Home" produces events such as
     * "Home_onAdLoaded".
     */
    fun loadBanner(adView: AdView, activityName: String) {
        val adRequest = createAdRequest()
        if (adRequest == null) {
            adView.visibility = View.GONE
        } else {
            adView.loadAd(adRequest)
            adView.adListener = BannerAdListener(activityName)
        }
    }

    /**
     * Checks the purchase itself instead of calling createAdRequest, and builds its own request.
     * When ads are removed, nativeAdView must be non-null, because it is hidden through !!.
     */
    fun loadNativeAd(
        context: Context, nativeAdView: NativeAdView?, newAdHandler: Callback?
    ) {
        // No native ad once ads are removed
        if (UserPurchaseDao.hasRemoveAdsPurchase()) {
            nativeAdView!!.visibility = View.GONE
            return
        }
        val builder = AdLoader.Builder(
            context, context.resources.getString(R.string.native_ad_unit_id)
        )
        // The lambda runs on each ad the loader delivers, and each one fills the same
        // nativeAdView.
        builder.forNativeAd { nativeAd: NativeAd ->
            onNativeAdLoaded(nativeAdView, newAdHandler, nativeAd)
        }
        builder.build().loadAd(AdRequest.Builder().build())
    }

    /**
     * Logs load failures through LogHelper with the SDK message, and sends open, load and click
     * events to Analytics. Each event passes the same "<activityName>_<event>" string as all three
     * arguments. Closing records nothing.
     */
    class BannerAdListener(private val activityName: String) : AdListener() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            LogHelper.logMessage("onAdFailedToLoad", adError.message)
        }

        override fun onAdOpened() {
            Analytics.logEvent(
                "${activityName}_onAdOpened", "${activityName}_onAdOpened",
                "${activityName}_onAdOpened"
            )
        }

        override fun onAdLoaded() {
            Analytics.logEvent(
                "${activityName}_onAdLoaded",
                "${activityName}_onAdLoaded", "${activityName}_onAdLoaded"
            )
        }

        override fun onAdClicked() {
            Analytics.logEvent(
                "${activityName}_onAdClicked",
                "${activityName}_onAdClicked", "${activityName}_onAdClicked"
            )
        }

        override fun onAdClosed() {}
    }
}
