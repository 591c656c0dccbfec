/*
 * Sends interstitial ad events back to GamePlayActivity. Whether the ad is dismissed or fails to
 * show, the activity's pendingBackAction runs through handleBackAction, and once the ad is showing
 * the activity's interstitialAd is cleared.
 */
package com.selrivio.puzzle.sudoku.view

import app.analytics.Analytics
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class GamePlayInterstitialCallback(private val activity: GamePlayActivity) :
    FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        Analytics.logEvent(
            "GamePlayScreen_Interstitial_onAdClosed",
            "GamePlayScreen_Interstitial_onAdClosed",
            "GamePlayScreen_Interstitial_onAdClosed"
        )
        activity.handleBackAction(activity.pendingBackAction)
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // No analytics event is logged on this path, but the pending back action still runs when
        // no ad appears.
        activity.handleBackAction(activity.pendingBackAction)
    }

    override fun onAdShowedFullScreenContent() {
        Analytics.logEvent(
            "GamePlayScreen_Interstitial_onAdOpened",
            "GamePlayScreen_Interstitial_onAdOpened",
            "GamePlayScreen_Interstitial_onAdOpened"
        )
        // Cleared once the ad is on screen, so later reads of interstitialAd on the activity see
        // null.
        activity.interstitialAd = null
    }
}
