// A stand-in for the Google Mobile Ads SDK's native ads, which are not served here.
// Nothing loads a native ad (AdLoader reports no fill); the views are empty layout containers.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

abstract class NativeAd {
    abstract val headline: String?
    abstract val callToAction: String?
    abstract val icon: Image?
    abstract val starRating: Double?
    abstract val advertiser: String?
    abstract val mediaContent: MediaContent?
    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setMediaContent(mediaContent: MediaContent?) {}
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    lateinit var mediaView: MediaView
    lateinit var headlineView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var starRatingView: View
    lateinit var advertiserView: View

    /**
     * Does nothing here, unlike the SDK, which binds the ad to the assigned views and records
     * clicks.
     */
    fun setNativeAd(nativeAd: NativeAd) {}
}
