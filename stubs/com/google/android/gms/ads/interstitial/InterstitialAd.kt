// A stand-in for the Google Mobile Ads SDK's interstitial ads, which are not served here.
// A load reports no fill, unless a test has handed it an ad through InterstitialAd.testAd.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.noFill
import com.google.android.gms.ads.onMain

class InterstitialAd {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity) {
        // Shown and dismissed at once in this stub; the SDK reports dismissal only when the user
        // closes the ad.
        onMain {
            callback?.onAdShowedFullScreenContent()
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        /** Set only by a test: the next load serves this ad once. */
        var testAd: InterstitialAd? = null

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            val ad = testAd.also { testAd = null }
            onMain { if (ad != null) callback.onAdLoaded(ad) else callback.onAdFailedToLoad(noFill()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
