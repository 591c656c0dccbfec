// A stand-in for the Google Mobile Ads SDK's rewarded ads, which are not served here.
// A load reports no fill, unless a test has handed it an ad through RewardedAd.testAd.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.noFill
import com.google.android.gms.ads.onMain

/**
 * Carries no amount or type here, unlike the SDK's RewardItem, which reports both for the earned
 * reward.
 */
class RewardItem internal constructor()

class RewardedAd {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    /** Plays through at once: shown, reward earned, dismissed. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        onMain {
            callback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(RewardItem())
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        /** Set only by a test: the next load serves this ad once. */
        var testAd: RewardedAd? = null

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            val ad = testAd.also { testAd = null }
            onMain { if (ad != null) callback.onAdLoaded(ad) else callback.onAdFailedToLoad(noFill()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
