/*
 * Runs the sudoku home screen: its tiles open other activities, and one shared FrameLayout
 * (popupView) hosts the settings, rewards, remove-ads, rate, update and loader popups. onCreate
 * creates BillingManager only while "remove_ads" is not owned, then starts the banner,
 * interstitial and rewarded ad loads and registers this activity as the click listener. onResume
 * refreshes the hint count, checks stored purchases, offers at most one popup from the startup or
 * resume chain, and syncs purchases up and down. The ad, billing and popup callbacks decide what
 * to do by checking whether popupView is visible and which card or loader it holds, and the
 * rewarded flow also reads rewardErrorCode. Back presses use exitPending for a two-step exit that
 * can show the interstitial before the activity finishes.
 */
package com.selrivio.puzzle.sudoku.view

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.Theme
import com.selrivio.puzzle.sudoku.model.AppUpdateSection
import com.selrivio.puzzle.sudoku.model.Callback
import com.selrivio.puzzle.sudoku.model.SyncCallback
import com.selrivio.puzzle.sudoku.model.UserPurchase
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import app.ads.NativeAdHelper
import app.analytics.Analytics
import app.billing.BillingManager
import app.billing.SkuCatalog
import app.config.ConfigLoader
import app.dao.PreferencesDao
import app.dao.UserPurchaseDao
import app.popup.DateUtils
import app.popup.FixedThreadExecutors
import app.popup.LogHelper
import app.popup.NetworkChecker
import app.popup.PopupHelper
import app.popup.ThreadExecutors
import app.popup.ViewClickHelper
import app.sound.FeedbackType
import app.sound.SoundManager
import app.sound.SoundType
import app.sound.Toggle
import app.storage.UserHelper
import com.selrivio.puzzle.sudoku.R.id as ViewIds
import java.util.Calendar

/**
 * Serves as the single click listener for every dashboard tile and as the BillingManager listener
 * that receives setup, billing-result and purchase-update callbacks.
 */
class DashboardActivity : BaseActivity(),
    View.OnClickListener, BillingManager.BillingUpdatesListener {

    /**
     * Stays null when onCreate finds "remove_ads" already purchased. In that case
     * requireBillingManager() throws a NullPointerException, so callers either check for null or
     * run only on paths reached after billing setup.
     */
    private var billingManager: BillingManager? = null
    /**
     * Caches the SkuDetails whose sku is "remove_ads". onSkuQueryResult fills it,
     * showRemoveAdsDetails reads its price and description, and the purchase CTA hands it to
     * launchPurchaseFlow.
     */
    private var removeAdsSku: SkuDetails? = null

    /**
     * Set when the interstitial loads and reset to null once it is shown or fails to load, so
     * onBackPressed shows one ad at most once and otherwise exits directly.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Cleared at the start of every loadRewardedAd call and again when the ad goes full screen, so
     * a non-null value always means an ad that is loaded and not yet shown.
     */
    private var loadedRewardAd: RewardedAd? = null

    /**
     * Holds -1 while a rewarded load is in flight or after it succeeds, and the LoadAdError code
     * after a failure. The watch-ad button and onResume branch on this value.
     */
    private var rewardErrorCode: Int = -1

    /**
     * Armed by the first back press while no popup is open. Several click handlers set it back to
     * false, so after using the screen the next back press shows the exit toast again instead of
     * leaving.
     */
    private var exitPending = false

    /**
     * The countdown shown in the rewards popup. hidePopup and onPause cancel it, so it does not
     * keep writing into a popup that is gone.
     */
    private var rewardTimer: CountDownTimer? = null

    /**
     * True only until the first onResume completes. That first resume runs the startup popup
     * chain, and every later resume runs the more-games variant.
     */
    private var firstResume = true

    /**
     * Returns when a popup is already visible so popups never stack. Order: remove-ads popup, then
     * rate popup, then on startup the in-app update check, on later resumes the more-games popup.
     * The first one that shows ends the chain.
     */
    private fun showStartupPopup(isStartup: Boolean) {
        // This check means returning from another activity while a popup is still open keeps that
        // popup instead of placing a second one over it.
        if (findViewById<FrameLayout>(ViewIds.popupView).visibility == View.VISIBLE) {
            return
        }
        // Called even though the container is hidden, so any leftover reward timer is cancelled
        // and PopupHelper clears the container before a helper adds new content.
        this.hidePopup(true)

        // PopupHelper popups report back through this callback. A first param of 0, or no params,
        // closes the popup; 1 opens the remove-ads purchase popup; any other Int is ignored. For
        // example call(1) reaches onRemoveAdsRequested through startRemoveAdsFlow.
        val callback = object : Callback {
            override fun call(vararg params: Any?) {
                val action: Int = if (params.isNotEmpty()) {
                    params[0] as Int
                } else {
                    0
                }
                when (action) {
                    0 -> {
                        this@DashboardActivity.hidePopup(true)
                    }
                    1 -> {
                        startRemoveAdsFlow(this@DashboardActivity)
                    }
                }
            }
        }

        if (isStartup) {
            // A missing preference reads as true, so the first startup records the first-open time
            // once and then flips the flag. Later startups leave the stored time untouched.
            val isFirstAppLaunch = PreferencesDao.getBooleanOrDefault(
                this@DashboardActivity, "PREF_IS_FIRST_APP_LAUNCH", true
            )
            if (isFirstAppLaunch) {
                PreferencesDao.putBoolean(this, "PREF_IS_FIRST_APP_LAUNCH", false)
                val calendar = Calendar.getInstance()
                PreferencesDao.putLong(
                    this,
                    "PREF_FIRST_APP_OPEN_TIME",
                    calendar.getTimeInMillis()
                )
            }
        }

        // Each PopupHelper "IfEligible" method returns whether it placed a popup, and only then is
        // the container made visible here. A true result stops the chain.
        var popupShown = PopupHelper.showRemoveAdsPopupIfEligible(
            this@DashboardActivity,
            findViewById(ViewIds.popupView), callback
        )
        if (popupShown) {
            findViewById<FrameLayout>(ViewIds.popupView).visibility =
                View.VISIBLE
        } else {
            popupShown =
                PopupHelper.showRatePopupIfEligible(this,
                    findViewById<FrameLayout>(ViewIds.popupView), callback)
            if (popupShown) {
                findViewById<FrameLayout>(ViewIds.popupView).visibility =
                    View.VISIBLE
            } else if (isStartup) {
                PopupHelper.checkInAppUpdate(this@DashboardActivity)
            } else {
                // On later resumes the more-games popup takes the last slot instead of the update
                // check.
                popupShown =
                    PopupHelper.showMoreGamesPopup(this,
                        findViewById<FrameLayout>(ViewIds.popupView), callback)
                if (popupShown) {
                    findViewById<FrameLayout>(ViewIds.popupView)
                        .visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Walks the locally stored purchases and decides whether one async purchase query is needed.
     * PURCHASED-but-unacknowledged entries go to consumePurchase and do not trigger a query.
     * PENDING entries always trigger one. Any other entry triggers one only when the last query is
     * older than the configured interval. However many entries qualify, queryPurchasesAsync is
     * called at most once per call.
     */
    private fun queryPurchasesIfNeeded() {
        // Runs only when billing exists and its responseCode is OK. When the manager is null
        // because "remove_ads" is already owned, or setup has not succeeded, nothing is queried.
        if (billingManager != null && billingManager!!.responseCode == BillingClient.BillingResponseCode.OK) {
            var queryFlag = false
            val allPurchases: List<UserPurchase> = UserPurchaseDao.getAllPurchases()
            if (allPurchases.isNotEmpty()) {
                for (userPurchase in allPurchases) {
                    val bundle: Bundle = buildPurchaseBundle(userPurchase)
                    if (userPurchase.purchaseState == Purchase.PurchaseState.PURCHASED && !userPurchase.isAcknowledged) {
                        Analytics.logEvent(
                            "PURCHASE_ACKNOWLEDGE_STARTED",
                            bundle
                        )
                        billingManager?.consumePurchase(userPurchase.purchaseToken)
                    } else {
                        if (userPurchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            Analytics.logEvent(
                                "PURCHASE_PENDING_QUERY_STARTED",
                                bundle
                            )
                        } else {
                            // A stored time of 0 or less leaves lastQueryDate null, so
                            // purchaseQueryNeeded stays true and the query runs as if none had
                            // happened.
                            val lastPurchaseQueryTime: Long = PreferencesDao.getLong(this, "PREF_LAST_PURCHASE_QUERY_TIME")
                            var lastQueryDate: Calendar? = null
                            if (lastPurchaseQueryTime > 0) {
                                lastQueryDate = DateUtils.calendarOf(lastPurchaseQueryTime)
                            }
                            var purchaseQueryNeeded = true
                            if (lastQueryDate != null) {
                                val today: Calendar = Calendar.getInstance()
                                val days = DateUtils.daysBetween(lastQueryDate, today)
                                // The comparison is strict. With the last query 5 days ago, an
                                // interval of 3 gives 5 > 3 and a query. An interval of 5 gives 5
                                // > 5, which is false, so this entry is skipped.
                                purchaseQueryNeeded = days > ConfigLoader.purchaseQueryIntervalDays()
                            }
                            if (!purchaseQueryNeeded) {
                                // The continue skips only this entry, so other stored purchases
                                // can still set queryFlag.
                                continue
                            }
                            Analytics.logEvent(
                                "PURCHASE_TIMED_QUERY_STARTED",
                                bundle
                            )
                        }
                        // Reached for PENDING entries and for entries whose timed re-check is due.
                        queryFlag = true
                    }
                }
            }
            // The timestamp is written only when a query is actually started, so the interval
            // counts from the last real query and not from the last resume.
            if (queryFlag) {
                billingManager?.queryPurchasesAsync()
                PreferencesDao.putLong(
                    this,
                    "PREF_LAST_PURCHASE_QUERY_TIME",
                    Calendar.getInstance().timeInMillis
                )
            }
        }
    }

    /**
     * Both outcomes of the downsync refresh the label, so the hint count and the ad and shop
     * visibility are updated even when the sync fails.
     */
    private fun syncPurchases() {
        UserHelper.downsyncPurchases(this, object: SyncCallback {
            override fun failure() {
                refreshCoinsLabelText(this@DashboardActivity)
            }

            override fun success() {
                refreshCoinsLabelText(this@DashboardActivity)
            }
        })
    }

    /**
     * Builds the analytics payload for one stored purchase: the order id, the state mapped to
     * PURCHASED, PENDING or UNSPECIFIED_STATE, and the acknowledgement as YES or NO.
     */
    private fun buildPurchaseBundle(userPurchase: UserPurchase): Bundle {
        val bundle = Bundle()
        bundle.putString("order", userPurchase.orderId)
        val purchaseState: String = when (userPurchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> "PURCHASED"
            Purchase.PurchaseState.PENDING -> "PENDING"
            else -> "UNSPECIFIED_STATE"
        }
        bundle.putString("purchase_state", purchaseState)
        bundle.putString("is_acknowledged",
            if (userPurchase.isAcknowledged) "YES" else "NO")
        return bundle
    }

    /**
     * Cancels and drops the countdown before dismissing, so neither a later hidePopup nor onPause
     * acts on a timer that belongs to a removed popup.
     */
    fun hidePopup(doAnimate: Boolean = true) {
        if (rewardTimer != null) {
            rewardTimer!!.cancel()
            rewardTimer = null
        }
        PopupHelper.dismissPopup(findViewById(ViewIds.popupView), doAnimate)
    }

    /**
     * True only when the container is visible and holds a view with id loaderProgress. The
     * rewarded-ad callbacks use this to tell whether the user is waiting on a loader for the ad.
     */
    private fun isLoaderShowing(): Boolean {
        return (findViewById<FrameLayout>(ViewIds.popupView).visibility == View.VISIBLE
                && findViewById<FrameLayout>(ViewIds.popupView).findViewById<ProgressBar>(
            ViewIds.loaderProgress) != null)
    }

    private fun loadInterstitialAd() {
        // When NativeAdHelper gives no request, the method returns without loading, and
        // interstitialAd keeps whatever value it had.
        val adRequest: AdRequest = NativeAdHelper.createAdRequest() ?: return
        InterstitialAd.load(
            this,
            resources.getString(R.string.full_screen_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // A failed load leaves the field null, which makes onBackPressed exit directly
                    // on the second press.
                    setInterstitialAd(this@DashboardActivity, null)
                }
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    setInterstitialAd(this@DashboardActivity, interstitialAd)
                    Analytics.logEvent(
                        "HomeScreen_Interstitial_onAdLoaded",
                        "HomeScreen_Interstitial_onAdLoaded",
                        "HomeScreen_Interstitial_onAdLoaded"
                    )
                    // The ad is read back through the getter, and the full-screen callback is
                    // attached here. That callback is what finishes the activity after the ad is
                    // dismissed or fails to show.
                    val loadedAd: InterstitialAd? = getInterstitialAd(this@DashboardActivity)
                    loadedAd?.setFullScreenContentCallback(InterstitialAdCallback())
                }
            })
    }

    /**
     * onCreate runs this on FixedThreadExecutors.ioExecutor, not on the main thread.
     */
    private fun logSessionStart() {
        Analytics.logSessionStart()
    }

    /**
     * Replaces any popup with the subscribe card, which shows a spinner until details arrive. If
     * billing has passed NO_RESPONSE, the cached SKU is shown or a new SKU query starts. Otherwise
     * onSetupFinished starts the query later, provided the card is still open.
     */
    private fun onRemoveAdsRequested() {
        hidePopup(true)
        showSubscribePopup()
        if (billingManager != null && billingManager!!.responseCode > BillingManager.NO_RESPONSE) {
            if (null != removeAdsSku) {
                showRemoveAdsDetails()
            } else {
                queryRemoveAdsSku()
            }
        }
    }

    private fun queryRemoveAdsSku() {
        // Asks for INAPP SKU details for SkuCatalog.removeAdsSkus. The result is handed to
        // onSkuQueryResult, which posts its UI work to the main executor.
        requireBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP, SkuCatalog.removeAdsSkus
        ) { billingResult, skuDetailsList ->
            onSkuQueryResult(this, billingResult, skuDetailsList)
        }
    }

    /**
     * Runs its work through ThreadExecutors.mainExecutor, so the view lookups, the popup changes
     * and the toasts happen there whichever thread delivers the billing result.
     */
    private fun onSkuQueryResult(self: DashboardActivity, billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        ThreadExecutors.mainExecutor.execute(Runnable {
            // On a billing error the popup is closed and the error toast shown only while the
            // subscribe card is still on screen. If the user has already closed it, the error
            // passes silently.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val popupVisible = self.findViewById<FrameLayout>(ViewIds.popupView).visibility == View.VISIBLE
                var paymentCardOpen = false
                if (popupVisible) {
                    // The card is searched for only when the container is visible, so
                    // paymentCardOpen is false whenever it is hidden.
                    paymentCardOpen = self.findViewById<FrameLayout>(ViewIds.popupView)
                        .findViewById<CardView>(ViewIds.cvSubscription) != null
                }
                if (popupVisible && paymentCardOpen) {
                    hidePopup(true)
                    Toast.makeText(self, self.resources.getString(
                        R.string.purchase_error), Toast.LENGTH_SHORT).show()
                }
            } else if (null != skuDetailsList && skuDetailsList.size > 0) {
                // Only the entry whose sku equals "remove_ads" is kept. If none matches,
                // removeAdsSku keeps its old value.
                for (skuDetails in skuDetailsList) {
                    if (skuDetails.sku == "remove_ads") {
                        self.removeAdsSku = skuDetails
                    }
                }
                // After caching the SKU, its details are filled in only if the subscribe card is
                // still on screen. Otherwise the cached value waits for the next time
                // onRemoveAdsRequested runs.
                val popupVisible: Boolean = self.findViewById<FrameLayout>(
                    ViewIds.popupView).visibility == View.VISIBLE
                val paymentCardOpen = (self.findViewById<FrameLayout>(ViewIds.popupView)
                    .findViewById<CardView>(ViewIds.cvSubscription) != null)
                if (popupVisible && paymentCardOpen) {
                    self.showRemoveAdsDetails()
                }
            } else {
                // An OK response with a null or empty list closes whatever popup is showing and
                // shows the purchase error toast.
                hidePopup(true)
                Toast.makeText(self, self.resources.getString(R.string.purchase_error), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Before each load, the watch-ad row and the hint label are hidden, the loaded ad is dropped,
     * and rewardErrorCode is reset to -1. During the load, the UI and the watch button therefore
     * treat the state as "loading". retryCount counts no-fill retries in this chain.
     */
    private fun loadRewardedAd(retryCount: Int) {
        findViewById<ConstraintLayout>(ViewIds.clWatchAd).visibility = View.GONE
        findViewById<TextView>(ViewIds.tvRewardHints).visibility = View.GONE
        loadedRewardAd = null
        val adRequest = AdRequest.Builder().build()
        rewardErrorCode = -1
        RewardedAd.load(
            this,
            resources.getString(R.string.reward_ad_unit_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // The code is stored before branching, so a later tap on watch-ad can choose
                    // between the network and the no-ads handling.
                    setRewardErrorCode(this@DashboardActivity, error.code)
                    if (error.code == AdRequest.ERROR_CODE_NO_FILL) {
                        // Only NO_FILL errors are retried. A chain started at 0 reloads with 1, 2
                        // and 3, and a failure at 3 gives up, so there are at most four attempts.
                        // Each retry resets rewardErrorCode to -1 again.
                        if (retryCount < 3) {
                            Analytics.logEvent("RewardedAdRetryFill",
                                "RewardedAdRetryFill",
                                "RewardedAdRetryFill",
                                "RewardedAdRetryFill")

                            loadRewardedAdWithRetry(this@DashboardActivity, retryCount + 1)
                        } else {
                            // The user is told only if they are waiting on the loader. Otherwise
                            // the error code stays stored for the watch button and for onResume,
                            // which reloads when the code is not -1.
                            if (isLoaderVisible(this@DashboardActivity)) {
                                hidePopup(true)
                                Analytics.logEvent("RewardedAdNoFill",
                                    "RewardedAdNoFill",
                                    "RewardedAdNoFill",
                                    "RewardedAdNoFill")
                                Toast.makeText(this@DashboardActivity, "No Ads Available right now."
                                    , Toast.LENGTH_LONG).show()
                            }
                        }
                    } else { /* any other load error */
                        // Any other load error closes the loader and shows the network toast,
                        // again only when the loader is visible.
                        if (isLoaderVisible(this@DashboardActivity)) {
                            hidePopup(true)
                            Analytics.logEvent("RewardedAdFailedToLoad",
                                "RewardedAdFailedToLoad",
                                "RewardedAdFailedToLoad",
                                "RewardedAdFailedToLoad")
                            Toast.makeText(this@DashboardActivity, "Network not Available."
                                , Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    // If the loader is visible, the user tapped watch-ad while the load was in
                    // flight, so the ad is shown right away instead of waiting for another tap.
                    setRewardedAd(this@DashboardActivity, rewardedAd)
                    if (isLoaderVisible(this@DashboardActivity)) {
                        hidePopup( true)
                        Analytics.logEvent("RewardVideoLoaderWatch",
                            "RewardVideoLoaderWatch",
                            "RewardVideoLoaderWatch",
                            "RewardVideoLoaderWatch")
                        showRewardedAd()
                    }
                    // The watch-ad row and the hint label become visible whenever an ad is ready.
                    // The label shows adRewardHints, or premiumRewardHints when remove-ads is
                    // owned.
                    findViewById<ConstraintLayout>(ViewIds.clWatchAd).visibility = View.VISIBLE
                    val earnHintText = findViewById<TextView>(ViewIds.tvRewardHints)
                    earnHintText.visibility = View.VISIBLE
                    if (!UserPurchaseDao.hasRemoveAdsPurchase()) {
                        earnHintText.text = ConfigLoader.adRewardHints().toString();
                    } else {
                        earnHintText.text = ConfigLoader.premiumRewardHints().toString();
                    }
                }
            })
    }

    /**
     * Does nothing when no rewarded ad is loaded, because both calls go through a safe call.
     * Dismissal starts a fresh load chain at retry 0. Showing clears the field, so the same ad is
     * never shown twice.
     */
    private fun showRewardedAd() {
        loadedRewardAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                loadRewardedAdWithRetry(this@DashboardActivity, 0)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                if (isLoaderVisible(this@DashboardActivity)) {
                    hidePopup(true)
                }
                Analytics.logEvent("RewardedAdFailedToShow",
                    "RewardedAdFailedToShow",
                    "RewardedAdFailedToShow",
                    "RewardedAdFailedToShow")
                // An AdError code of 2 selects the no_network string. Every other code, and a null
                // error, selects no_ads.
                if (adError != null && adError.code == 2) {
                    Toast.makeText(this@DashboardActivity, this@DashboardActivity.getString(R.string.no_network), Toast.LENGTH_LONG)
                        .show()
                } else {
                    Toast.makeText(this@DashboardActivity, this@DashboardActivity.getString(R.string.no_ads), Toast.LENGTH_LONG)
                        .show()
                }
            }

            override fun onAdShowedFullScreenContent() {
                setRewardedAd(this@DashboardActivity, null)
            }
        })
        // The reward listener receives the RewardItem and hands it to onRewardEarned. The item's
        // amount is not read; the amount credited comes from ConfigLoader.
        loadedRewardAd?.show(this) { rewardItem -> onRewardEarned(this, rewardItem)}
    }

    /**
     * Sets the hint label twice: first to getRewardPoints, then, after adding
     * ConfigLoader.adRewardHints() as an Int, to getTotalHintPoints. With adRewardHints 5 and a
     * total of 12 before, the label ends at 17 and the toast reads "+5" followed by the hint
     * string.
     */
    private fun onRewardEarned(self: DashboardActivity, rewardItem: RewardItem) {
        Analytics.logEvent("RewardPointsAdded",
            "RewardPointsAdded",
            "RewardPointsAdded",
            "RewardPointsAdded")
        var hintCountText: String = UserHelper.getRewardPoints(self).toString()
        (self.findViewById<TextView>(ViewIds.tvHintCount)).text = hintCountText
        Analytics.logEvent("RewardPointsAdded",
            "RewardPointsAdded",
            "RewardPointsAdded",
            "RewardPointsAdded")
        UserHelper.addHintPoints(self, ConfigLoader.adRewardHints().toInt())
        hintCountText = UserHelper.getTotalHintPoints(self).toString()
        self.findViewById<TextView>(ViewIds.tvHintCount).text = hintCountText
        Toast.makeText(self, "+" + ConfigLoader.adRewardHints() + " " + resources.getString(R.string.hint), Toast.LENGTH_LONG).show()
    }

    /**
     * Builds the settings popup off-screen, themes it with THEME_1, wires close, privacy policy
     * and the sound toggle, then attaches it to the container and scales it in.
     */
    private fun showSettingsPopup() {
        Analytics.logEvent(
            "settingsClick",
            "HomeScreen",
            "settingsClick",
            "settingsClick"
        )
        this.hidePopup(true)
        // Inflated with attachToRoot false, so layout params come from popupView but the view
        // joins the container only after it is fully set up.
        val popupLayout: View = layoutInflater.inflate(
            R.layout.settings_popup_view,
            findViewById(ViewIds.popupView), false
        )
        val theme = Theme.THEME_1
        popupLayout.findViewById<ConstraintLayout>(ViewIds.clSettingsCard).background =
            resources.getDrawable(theme.icon)
        popupLayout.findViewById<View>(ViewIds.vSettingsBackground).background =
            resources.getDrawable(theme.popupBackground)
        popupLayout.findViewById<TextView>(ViewIds.tvSettingsTitle)
            .setTextColor(resources.getColor(theme.backgroundColor))
        popupLayout.findViewById<TextView>(ViewIds.tvPrivacyPolicy)
            .setTextColor(resources.getColor(theme.backgroundColor))
        popupLayout.findViewById<TextView>(ViewIds.tvSettingsSound)
            .setTextColor(resources.getColor(theme.backgroundColor))

        // Like the dashboard tiles, close goes through ViewClickHelper.onViewClicked with
        // hidePopup as the callback, rather than hiding directly.
        popupLayout.findViewById<ImageView>(ViewIds.btnSettingClose).setOnClickListener {
            val givenButton: ImageView = popupLayout.findViewById<ImageView>(ViewIds.btnSettingClose)
            ViewClickHelper.onViewClicked(givenButton, this@DashboardActivity, object : Callback {
                override fun call(vararg params: Any?) {
                    this@DashboardActivity.hidePopup(true)
                }
            })
        }
        // Opens the policy page with an ACTION_VIEW intent. Any exception, such as no activity
        // that can handle it, is only logged. The analytics event is logged whether or not the
        // page opened.
        popupLayout.findViewById<TextView>(ViewIds.tvPrivacyPolicy).setOnClickListener {
            try {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.puzzlegames.example/policy.html")
                )
                startActivity(i)
            } catch (e: Exception) {
                LogHelper.logError(
                    DashboardActivity::class.java.simpleName,
                    e
                )
            }
            Analytics.logEvent(
                "PrivacyPolicyClick",
                "HomeScreen",
                "PrivacyPolicyClick",
                "PrivacyPolicyClick"
            )
        }
        // The lambda captures and updates this local copy, so repeated taps alternate ON and OFF
        // without rereading the stored setting. Each tap also persists the new value.
        var soundToggleStatus: Toggle = UserHelper.getSetting(this, FeedbackType.SOUND)
        popupLayout.findViewById<ImageView>(ViewIds.ivSoundToggle).setOnClickListener {
            if (soundToggleStatus == Toggle.OFF) {
                soundToggleStatus = Toggle.ON
                UserHelper.setSetting(this, FeedbackType.SOUND, Toggle.ON)
                popupLayout.findViewById<ImageView>(ViewIds.ivSoundToggle).setImageDrawable(
                    resources.getDrawable(R.drawable.ic_music_on)
                )
                // The tick sound plays only when sound is switched on, after the setting has been
                // saved.
                SoundManager.play(SoundType.TICK)
                Analytics.logEvent(
                    "SoundClick",
                    "HomeScreen",
                    "SoundClick",
                    "ON"
                )
            } else {
                Analytics.logEvent(
                    "SoundClick",
                    "HomeScreen",
                    "SoundClick",
                    "OFF"
                )
                soundToggleStatus = Toggle.OFF
                UserHelper.setSetting(this, FeedbackType.SOUND, Toggle.OFF)
                popupLayout.findViewById<ImageView>(ViewIds.ivSoundToggle).setImageDrawable(
                    resources.getDrawable(R.drawable.ic_music_off)
                )
            }
        }
        // The initial icon comes from the stored setting read above, before any tap.
        if (soundToggleStatus == Toggle.ON) {
            popupLayout.findViewById<ImageView>(ViewIds.ivSoundToggle).setImageDrawable(
                resources.getDrawable(R.drawable.ic_music_on)
            )
        } else {
            popupLayout.findViewById<ImageView>(ViewIds.ivSoundToggle).setImageDrawable(
                resources.getDrawable(R.drawable.ic_music_off)
            )
        }
        // The popup is added before scaleInPopup runs on its root, and the container becomes
        // visible last.
        findViewById<FrameLayout>(ViewIds.popupView).addView(popupLayout)
        PopupHelper.scaleInPopup(popupLayout.findViewById(ViewIds.clSettingsPopupRoot))
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
    }

    /**
     * The subscribe card starts INVISIBLE, not GONE, so it is measured and has a height to slide
     * from. Its content group stays hidden behind the spinner until showRemoveAdsDetails swaps
     * them.
     */
    private fun showSubscribePopup() {
        Analytics.logEvent("SubscribePopupShown", "SubscribePopupShown",
            "SubscribePopupShown", "SubscribePopupShown" )
        val popupLayout: View = layoutInflater.inflate(R.layout.subscription_view,
            findViewById(ViewIds.popupView), false)

        popupLayout.findViewById<CardView>(ViewIds.cvSubscription).visibility = View.INVISIBLE
        popupLayout.findViewById<Group>(ViewIds.groupSubscriptionContent).visibility = View.INVISIBLE
        popupLayout.findViewById<ProgressBar>(ViewIds.subscriptionProgress).visibility = View.VISIBLE

        // Swaps the subscribe card for the plain loader and starts the purchase flow. The flow
        // reports through a LiveData whose first value of any kind, true, false or null, closes
        // the loader.
        popupLayout.findViewById<TextView>(ViewIds.tvPurchaseCTA).setOnClickListener {
            Analytics.logEvent("PurchaseCTAClick", "PurchaseCTAClick",
                "PurchaseCTAClick", "PurchaseCTAClick" )
            this.hidePopup(true)
            val loaderPopup: View = getLayoutInflater().inflate(R.layout.loader_view, this.findViewById(
                ViewIds.popupView), false)
            this.findViewById<FrameLayout>(ViewIds.popupView).addView(loaderPopup)
            this.findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE;
            val purchaseResultLiveData = MutableLiveData<Boolean?>()
            // The observer is bound to this activity's lifecycle, so a result that arrives after
            // the activity is destroyed is not delivered to it.
            purchaseResultLiveData.observe(this, Observer<Boolean?> { _ ->
                hidePopup(true)
            })
            requireBillingManager().launchPurchaseFlow(removeAdsSku, purchaseResultLiveData)
        }
        popupLayout.findViewById<ImageView>(ViewIds.ivSubscriptionClose).setOnClickListener {
            hidePopup(true)
            Analytics.logEvent("SubscribePopupCloseClick", "SubscribePopupCloseClick",
                "SubscribePopupCloseClick", "SubscribePopupCloseClick" )
        }
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
        findViewById<FrameLayout>(ViewIds.popupView).addView(popupLayout)
        // The post defers the slide-in until after layout, so the card's height is already
        // measured when the animation reads it.
        popupLayout.findViewById<CardView>(ViewIds.cvSubscription).post { animateSubscribePopupIn(popupLayout) }
    }

    /**
     * Moves the card down by its own height, makes it visible, then animates translationY back to
     * 0 over 300 ms. A card 600 px tall slides up from 600 to 0.
     */
    private fun animateSubscribePopupIn(popupLayout: View) {
        popupLayout.findViewById<CardView>(ViewIds.cvSubscription).translationY = popupLayout.findViewById<CardView>(ViewIds.cvSubscription).height.toFloat()
        popupLayout.findViewById<CardView>(ViewIds.cvSubscription).visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(popupLayout.findViewById<CardView>(ViewIds.cvSubscription), "translationY",
            popupLayout.findViewById<CardView>(ViewIds.cvSubscription).height.toFloat(), 0f)
        animator.duration = 300
        animator.start()
    }

    /**
     * Adds the reward loader over whatever the container holds. The rewarded-ad callbacks later
     * decide whether someone is waiting through isLoaderShowing, which looks for a loaderProgress
     * view in the container.
     */
    private fun showRewardLoaderView() {
        val layoutItem: View = layoutInflater.inflate(R.layout.reward_loader_view,
            findViewById(ViewIds.popupView), false)
        findViewById<FrameLayout>(ViewIds.popupView).addView(layoutItem)
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
    }

    /**
     * A fresh rewarded load starts only when no rewarded ad is loaded, so a ready ad is kept.
     */
    private fun showRewardsPopup() {
        // The old popup is dismissed first, which also cancels any countdown from an earlier
        // rewards popup.
        hidePopup(true)
        if (getRewardedAd(this) == null) {
            loadRewardedAdWithRetry(
                this,
                0
            )
        }
        val popupLayout: View = layoutInflater.inflate(R.layout.dashboard_rewards_popup_view,
            findViewById(ViewIds.popupView), false)
        val theme = Theme.THEME_1
        popupLayout.findViewById<ConstraintLayout>(ViewIds.clRewardsCard).background =
            resources.getDrawable(theme.icon)
        popupLayout.findViewById<View>(ViewIds.vRewardsBackground).background =
            resources.getDrawable(theme.popupBackground)

        // Both call-to-action buttons share the resume_btn_bg drawable, while the card and
        // backdrop use the THEME_1 drawables.
        popupLayout.findViewById<TextView>(ViewIds.tv_RemoveAdsCTA).background = resources.getDrawable(R.drawable.resume_btn_bg)
        popupLayout.findViewById<TextView>(ViewIds.tvWatchAdCTA).background = resources.getDrawable(R.drawable.resume_btn_bg)

        popupLayout.findViewById<TextView>(ViewIds.tvRewardsTitle).setTextColor(resources.getColor(theme.backgroundColor))
        popupLayout.findViewById<TextView>(ViewIds.tvTimedRewardHints).setTextColor(resources.getColor(theme.backgroundColor))
        popupLayout.findViewById<TextView>(ViewIds.tvRewardHints).setTextColor(resources.getColor(theme.backgroundColor))
        popupLayout.findViewById<TextView>(ViewIds.tvRewardsInfo).setTextColor(resources.getColor(theme.backgroundColor))

        popupLayout.findViewById<ImageView>(ViewIds.ivRewardsClose).setOnClickListener {
            val givenButton: ImageView = popupLayout.findViewById<ImageView>(ViewIds.ivRewardsClose)
            ViewClickHelper.onViewClicked(givenButton, this@DashboardActivity, object : Callback {
                override fun call(vararg params: Any?) {
                    hidePopup(true)
                }
            })
        }

        // Picks the action from the rewarded state. A loaded ad is shown. Error -1 means a load is
        // in flight, so the loader appears and onAdLoaded shows the ad. A network error reloads
        // with a loader if the network is back, or else toasts. Any other error toasts "No Ads".
        popupLayout.findViewById<TextView>(ViewIds.tvWatchAdCTA).setOnClickListener {
            val givenButton: TextView = popupLayout.findViewById<TextView>(ViewIds.tvWatchAdCTA)
            ViewClickHelper.onViewClicked(givenButton, this@DashboardActivity, object : Callback {
                override fun call(vararg params: Any?) {
                    setExitPending(this@DashboardActivity, false)
                    hidePopup(true)
                    Analytics.logEvent("RewardWatchClick", "RewardWatchClick", "RewardWatchClick")
                    // exitPending is cleared and the popup hidden before branching, so every
                    // outcome starts from an empty container.
                    if (getRewardedAd(this@DashboardActivity) != null) {
                        Analytics.logEvent("RewardVideoStart", "RewardVideoStart",
                            "RewardVideoStart")
                        showRewardedAd()
                    } else if (getRewardErrorCode(this@DashboardActivity) == -1) {
                        Analytics.logEvent("RewardVideoLoader",
                            "RewardVideoLoader", "RewardVideoLoader")
                        showRewardLoaderView()
                    } else if (getRewardErrorCode(this@DashboardActivity) == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        if (NetworkChecker.isNetworkAvailable(this@DashboardActivity)) {
                            loadRewardedAdWithRetry(
                                this@DashboardActivity,
                                0
                            )
                            showRewardLoaderView()
                        } else {
                            Analytics.logEvent("RewardedAdFailedToShow",
                                "RewardedAdFailedToShow", "RewardedAdFailedToShow",
                                "RewardedAdFailedToShow")

                            Toast.makeText(
                                this@DashboardActivity, "Network not Available."
                                , Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Analytics.logEvent("RewardedAdFailedToShow",
                            "RewardedAdFailedToShow", "RewardedAdFailedToShow", "RewardedAdFailedToShow")

                        Toast.makeText(
                            this@DashboardActivity, "No Ads Available right now."
                            , Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
        }

        popupLayout.findViewById<TextView>(ViewIds.tvRewardTimer)
            .setOnClickListener { }

        // The popup is hidden here without animation, and onRemoveAdsRequested then calls
        // hidePopup again with animation before showing the subscribe card.
        popupLayout.findViewById<TextView>(ViewIds.tv_RemoveAdsCTA).setOnClickListener {
            val givenButton: TextView = popupLayout.findViewById<TextView>(ViewIds.tv_RemoveAdsCTA)
            ViewClickHelper.onViewClicked(givenButton, this@DashboardActivity, object : Callback {
                override fun call(vararg params: Any?) {
                    setPopupHidden(this@DashboardActivity, false)
                    setExitPending(this@DashboardActivity, false)
                    Analytics.logEvent("RemoveAdsPopupClick",
                        "RemoveAdsPopupClick", "RemoveAdsPopupClick",
                        "RemoveAdsPopupClick")
                    startRemoveAdsFlow(this@DashboardActivity)
                }
            })
        }
        val hintText = popupLayout.findViewById<TextView>(ViewIds.tvRewardHints)
        // Both labels use "+", the configured amount, a space and the hint_ string. A daily amount
        // of 3 gives "+3" followed by that string.
        hintText.text = "+" + ConfigLoader.dailyRewardHints() + " " +
                resources.getString(R.string.hint_)
        val rewardText = popupLayout.findViewById<TextView>(ViewIds.tvTimedRewardHints)
        rewardText.text = "+" + ConfigLoader.timedRewardHints() + " " +
                resources.getString(R.string.hint_)
        // The countdown targets one day after the last reward time: timeLeft = oneDay - (now -
        // lastAddedTime). If the reward was added 20 h ago, 4 h remain and the timer counts down
        // from 04:00:00.
        val lastAddedTime = PreferencesDao.getLong(this,
            "PREF_REWARD_POINTS_ADD_TIME")
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis
        val timeElapsed = currentTime - lastAddedTime
        val oneDay = 3600 * 24 * 1000
        val timeLeft = oneDay - timeElapsed
        // timeLeft exceeds one day only when the stored time lies in the future. Then whole days
        // are shown instead of a countdown: a time 30 h ahead gives 54 h left, which shows as "2
        // days".
        if (timeLeft > oneDay) {
            val daysLeft = timeLeft / oneDay
            popupLayout.findViewById<TextView>(ViewIds.tvRewardTimer).text =
                    daysLeft.toString() + " " + resources.getString(R.string.days)
        } else {
            // start() returns the timer itself, and it is kept so that hidePopup and onPause can
            // cancel it.
            rewardTimer = RewardCountdownTimer(popupLayout, timeLeft).start()
        }
        findViewById<FrameLayout>(ViewIds.popupView).addView(popupLayout)
        PopupHelper.scaleInPopup(popupLayout.findViewById(ViewIds.clRewardPopupRoot))
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
    }

    /**
     * Writes the remaining time as HH:MM:SS into tvRewardTimer of the popup it was given, ticking
     * every 1000 ms. It holds that popup view, not the activity's layout.
     */
    class RewardCountdownTimer(
        private val popupView: View,
        millisInFuture: Long
    ) : CountDownTimer(millisInFuture, 1000) {

        override fun onTick(timeLeft: Long) {
            // Splits the milliseconds into h/m/s: 3,725,000 ms gives 3725 s, so sec 5, min 2 and
            // hr 1, shown as "01:02:05". Hours are not wrapped, so 25 h shows as "25:..".
            var timeRemaining: Long = timeLeft / 1000
            val sec: Long = timeRemaining % 60
            timeRemaining /= 60
            val min = timeRemaining % 60
            timeRemaining /= 60
            val hr = timeRemaining
            // Values up to 9 get a leading zero, so every field is at least two digits.
            val hrText = if (hr <= 9) "0$hr" else "$hr"
            val minText = if (min <= 9) "0$min" else "$min"
            val secText = if (sec <= 9) "0$sec" else "$sec"
            val text = "$hrText:$minText:$secText"
            popupView.findViewById<TextView>(ViewIds.tvRewardTimer).text = text
        }

        /**
         * Nothing happens at the end, so the label keeps the last text that onTick wrote.
         */
        override fun onFinish() {
        }
    }

    /**
     * Matches the clicked view by identity against each registered tile and runs that tile's
     * action through ViewClickHelper.onViewClicked. popupView is registered too but matches no
     * branch, so tapping the popup backdrop runs nothing.
     */
    override fun onClick(v: View) {
        if (v === findViewById<View>(ViewIds.tvTab1)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.tvTab1),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        val intent: Intent = Intent(
                            this@DashboardActivity,
                            DifficultySelectionActivity::class.java
                        )
                        startActivity(intent)
                    }
                })
        } else if (v === findViewById<View>(ViewIds.tvDaily_challange)) {
            ViewClickHelper.onViewClicked(
                findViewById(ViewIds.tvDaily_challange),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        val intent: Intent = Intent(
                            this@DashboardActivity,
                            DailyPuzzleActivity::class.java
                        )
                        startActivity(intent)
                    }
                })
        } else if (v === findViewById<View>(ViewIds.tvTab2)) {
            ViewClickHelper.onViewClicked(
                findViewById(ViewIds.tvTab2),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        setExitPending(this@DashboardActivity, false)
                        // An app-update popup for the SINGLE_PLAYER section takes priority. When
                        // it shows, the resume action is skipped for this tap.
                        val showPopup: Boolean = PopupHelper.showAppUpdatePopup(
                            AppUpdateSection.SINGLE_PLAYER,
                            this@DashboardActivity,
                            findViewById<FrameLayout>(ViewIds.popupView)
                        )
                        if (showPopup) {
                            return
                        }
                        Analytics.logEvent(
                            "ResumeGameClick",
                            "HomeScreen",
                            "ResumeGameClick",
                            "ResumeGameClick"
                        )
                        // GamePlayActivity is started with EXTRA_RESUME_GAME only when a paused
                        // game exists. onResume also hides this tab when there is none.
                        if (PreferencesDao.hasPausedGame(this@DashboardActivity)) {
                            val intent: Intent = Intent(
                                this@DashboardActivity,
                                GamePlayActivity::class.java
                            )
                            intent.putExtra(GamePlayActivity.EXTRA_RESUME_GAME, true)
                            startActivity(intent)
                        }
                    }
                })
        } else if (v === findViewById<View>(ViewIds.tvTab3)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.tvTab3),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        showSettingsPopupFromTab(this@DashboardActivity)
                    }
                })
        } else if (v === findViewById<View>(ViewIds.cl_game_staticstis)) {
            ViewClickHelper.onViewClicked(
                findViewById(ViewIds.cl_game_staticstis),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        val intent: Intent = Intent(
                            this@DashboardActivity,
                            GameStatisticsActivity::class.java
                        )
                        startActivity(intent)
                    }
                })
        } else if (v === findViewById<View>(ViewIds.tvTab4)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.tvTab4),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        setExitPending(this@DashboardActivity, false)
                        try {
                            // The store page intent may throw when nothing can handle it. The
                            // exception is logged, and MoreGameClick is logged only after the
                            // activity started.
                            val i: Intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID&referrer=utm_source%3Dsudoku%26utm_medium%3Dmgc%26utm_campaign%3Dhp")
                            )
                            startActivity(i)
                            Analytics.logEvent(
                                "MoreGameClick",
                                "MoreGameClick",
                                "MoreGameClick",
                                "MoreGameClick"
                            )
                        } catch (e: java.lang.Exception) {
                            LogHelper.logError(
                                DashboardActivity::class.java.simpleName,
                                e
                            )
                        }
                    }
                })
        } else if (v === findViewById<View>(ViewIds.ivShare)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.ivShare),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        setExitPending(this@DashboardActivity, false)
                        // Sends the share_text string as a plain-text ACTION_SEND intent, without
                        // wrapping it in a chooser.
                        val sharingIntent: Intent = Intent()
                        sharingIntent.setAction(Intent.ACTION_SEND)
                        sharingIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            this@DashboardActivity.getString(R.string.share_text)
                        )
                        sharingIntent.setType("text/plain")
                        startActivity(sharingIntent)
                        Analytics.logEvent(
                            "AppShareClick",
                            "HomeScreen",
                            "AppShareClick",
                            "AppShareClick"
                        )
                    }
                })
        } else if (v === findViewById<View>(ViewIds.ivRateUs)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.ivRateUs),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        setExitPending(this@DashboardActivity, false)
                        this@DashboardActivity.hidePopup(true)
                        // The rate popup is tagged with the source "btnRate", and closing it goes
                        // through PopupCloseCallback, which hides the container.
                        PopupHelper.showRatePopup(
                            this@DashboardActivity,
                            findViewById<FrameLayout>(ViewIds.popupView),
                            "btnRate",
                            PopupCloseCallback(this@DashboardActivity)
                        )
                        Analytics.logEvent(
                            "AppRateClick",
                            "HomeScreen",
                            "AppRateClick",
                            "AppRateClick"
                        )
                    }
                })
        } else if (v === findViewById<View>(ViewIds.ivShop)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.ivShop),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        startRemoveAdsFlow(this@DashboardActivity)
                    }
                })
        } else if (v === findViewById<View>(ViewIds.clDiamondAndCoins)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.clDiamondAndCoins),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        // The coins and hints tile opens the rewards popup after clearing
                        // exitPending.
                        setExitPending(this@DashboardActivity, false)
                        Analytics.logEvent("AddRewardClick",
                            "AddRewardClick",
                            "AddRewardClick"
                        )
                        showRewardsPopupFromTab(this@DashboardActivity)
                    }
                })
        } else if (v === findViewById<View>(ViewIds.clWatchAd)) {
            ViewClickHelper.onViewClicked(
                findViewById<View>(ViewIds.clWatchAd),
                this@DashboardActivity,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        // The watch-ad row is visible only while a rewarded ad is loaded, since
                        // onAdLoaded shows it and loadRewardedAd hides it. A tap here therefore
                        // shows that ad directly, without the rewards popup.
                        showRewardedAd()
                    }
                })
        }
    }

    /**
     * Throws a NullPointerException when billingManager is null, which is the case whenever
     * "remove_ads" was owned at onCreate.
     */
    fun requireBillingManager(): BillingManager {
        return billingManager!!
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // Billing is created only for users without remove-ads. Owners instead get an immediate
        // refresh, which hides the banner and the shop icon and sets the hint count.
        if (!UserPurchaseDao.isSkuPurchased("remove_ads")) {
            billingManager =
                BillingManager(this, this)
        } else {
            refreshCoinsLabelText(this)
        }
        UserHelper.addTimeBasedRewards(this)

        NativeAdHelper.loadBanner(findViewById(ViewIds.adView),
            DashboardActivity::class.java.simpleName)

        Analytics.setCurrentScreen("MainScreen")
        loadInterstitialAd()
        // The session-start log runs on the IO executor, so it does not hold up onCreate.
        FixedThreadExecutors.ioExecutor.execute(Runnable { logSessionStart() })
        // The FIRSTTIME_APP_OPEN flag guards the FirstAppOpen event, so the event is logged only
        // while the flag is unset and is then marked.
        if (!Analytics.getFlag(this,
                "FIRSTTIME_APP_OPEN"
            )
        ) {
            Analytics.logEvent(
                "FirstAppOpen",
                "FirstAppOpen",
                "FirstAppOpen",
                "FirstAppOpen"
            )
            Analytics.setFlag(
                this,
                "FIRSTTIME_APP_OPEN", true
            )
        }
        if (NetworkChecker.isNetworkAvailable(this)) {
            Analytics.logEvent(
                "NetworkAvailable",
                "NetworkAvailable",
                "NetworkAvailable",
                "NetworkAvailable"
            )
        } else {
            Analytics.logEvent(
                "NetworkNotAvailable",
                "NetworkNotAvailable",
                "NetworkNotAvailable",
                "NetworkNotAvailable"
            )
        }
        // Every tile, the popup container and the watch-ad row share this activity's onClick,
        // which tells them apart by identity.
        findViewById<TextView>(ViewIds.tvTab1).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTab2).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTab3).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTab4).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvDaily_challange).setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.cl_game_staticstis).setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clDiamondAndCoins).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivShop).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivShare).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivRateUs).setOnClickListener(this)
        findViewById<FrameLayout>(ViewIds.popupView).setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clWatchAd).setOnClickListener(this)

        // The first rewarded load starts at creation with retry 0, so an ad can be ready before
        // the user opens the rewards popup.
        loadRewardedAd(0)
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy, while the view hierarchy can still be
        // looked up.
        findViewById<AdView>(ViewIds.adView).destroy()
        super.onDestroy()
    }

    /**
     * Pauses the banner and stops the reward countdown while the screen is hidden. The field keeps
     * the cancelled timer, and the next hidePopup cancels and clears it.
     */
    override fun onPause() {
        val adView: AdView = findViewById<AdView>(ViewIds.adView)
        adView.pause()
        if (rewardTimer != null) {
            rewardTimer!!.cancel()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The hint count is read again on every resume, because other activities may change the
        // totals.
        val rewardPoints: Int = UserHelper.getTotalHintPoints(this)
        val rewardPointsText: TextView = findViewById(ViewIds.tvHintCount)
        rewardPointsText.text = rewardPoints.toString()
        val adView: AdView = findViewById<AdView>(ViewIds.adView)
        adView.resume()
        queryPurchasesIfNeeded()
        // The first resume runs the startup chain, and firstResume is cleared right after so that
        // later resumes get the more-games variant.
        showStartupPopup(firstResume)
        firstResume = false
        // A value other than -1 means the last rewarded load ended in an error, so a new chain
        // starts. A loaded or in-flight ad is left alone.
        if (rewardErrorCode != -1) {
            loadRewardedAd(0)
        }
        // The resume tab is visible only while a paused game exists.
        findViewById<TextView>(ViewIds.tvTab2).visibility =
            if (PreferencesDao.hasPausedGame(this)) View.VISIBLE else View.GONE
        // Purchases are pushed up first with no callback, then pulled down through syncPurchases,
        // which refreshes the label when it finishes.
        UserHelper.upsyncPurchases(null)
        syncPurchases()
    }

    /**
     * After a billing operation reports OK, purchases are queried again, so onPurchasesUpdated
     * receives the new state.
     */
    override fun onBillingResult(billingResult: BillingResult?) {
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            requireBillingManager().queryPurchasesAsync()
        }
    }

    /**
     * If the user opened the subscribe card before billing finished setup, its spinner is still
     * waiting, so the SKU query starts now. If the card is no longer open, nothing is queried.
     */
    override fun onSetupFinished() {
        val popupVisible: Boolean = findViewById<FrameLayout>(
            ViewIds.popupView).visibility == View.VISIBLE
        val premiumCardOpen: Boolean = findViewById<FrameLayout>(
            ViewIds.popupView).findViewById<CardView>(ViewIds.cvSubscription) != null
        if (popupVisible && premiumCardOpen) {
            queryRemoveAdsSku()
        }
    }

    /**
     * Back closes an open popup first. With no popup, the first press arms exitPending and shows a
     * toast. The second press shows the interstitial for users without remove-ads, if one is
     * loaded, and otherwise exits.
     */
    override fun onBackPressed() {
        val popupVisible = findViewById<FrameLayout>(ViewIds.popupView).visibility == View.VISIBLE
        if (popupVisible) {
            hidePopup(true)
        } else if (exitPending) {
            if (!UserPurchaseDao.hasRemoveAdsPurchase()) {
                val interstitial = getInterstitialAd(this)
                if (interstitial != null) {
                    // The return stops the exit here. InterstitialAdCallback calls
                    // super.onBackPressed once the ad is dismissed or fails to show, so the exit
                    // completes after the ad.
                    interstitial.show(this)
                    return
                }
            }
            Analytics.logEvent(
                "ExitConfirmClick",
                "HomeScreen",
                "ExitConfirmClick",
                "ExitConfirmClick"
            )
            super.onBackPressed()
        } else {
            exitPending = true
            Toast.makeText(
                this,
                this@DashboardActivity.resources.getString(R.string.press_back_again_to_exit),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * For each non-null purchase with a local record, an ON_PURCHASE_UPDATED event is logged with
     * that record's bundle. A non-empty list also clears the one-time downsync preference and
     * starts a downsync. The label is refreshed in every case, including a null or empty list.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase?>?) {
        if (!purchases.isNullOrEmpty()) {
            for (purchase in purchases) {
                if (purchase != null) {
                    val orderId: String = purchase.orderId
                    val userPurchase: UserPurchase? = UserPurchaseDao.getPurchaseByOrderId(orderId)
                    if (userPurchase != null) {
                        Analytics.logEvent(
                            "ON_PURCHASE_UPDATED",
                            buildPurchaseBundle(
                                userPurchase
                            )
                        )
                    }
                }
            }
            // The preference is written false before syncPurchases starts, so the downsync begun
            // on the next line runs with it already cleared.
            PreferencesDao.putBoolean(
                this,
                "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", false
            )
            syncPurchases()
        }
        refreshCoinsLabelText(this)
    }

    /**
     * Closes the popup whatever params the caller passes. It holds a strong reference to the
     * activity for as long as the popup keeps the callback.
     */
    class PopupCloseCallback(private val dashboardActivity: DashboardActivity) : Callback {
        override fun call(vararg params: Any?) {
            dashboardActivity.hidePopup(true)
        }
    }


    /**
     * This and the small helpers that follow take an explicit DashboardActivity and forward to its
     * fields or methods. Anonymous callbacks call them with this@DashboardActivity.
     */
    private fun setRewardErrorCode(self: DashboardActivity, errorCode: Int) {
        self.rewardErrorCode = errorCode
    }

    private fun showSettingsPopupFromTab(self: DashboardActivity) {
        self.showSettingsPopup()
    }

    private fun showRewardsPopupFromTab(self: DashboardActivity) {
        self.showRewardsPopup()
    }

    /**
     * Hides the banner and the shop icon once remove-ads is owned and never shows them again. The
     * hint count is updated on every call.
     */
    private fun refreshCoinsLabelText(self: DashboardActivity) {
        if (UserPurchaseDao.hasRemoveAdsPurchase()) {
            findViewById<AdView>(ViewIds.adView).setVisibility(View.GONE)
            findViewById<ImageView>(ViewIds.ivShop).visibility = View.GONE
        }
        val hintCountText: String = UserHelper.getTotalHintPoints(self).toString()
        (findViewById<TextView>(ViewIds.tvHintCount)).text = hintCountText
    }

    private fun getInterstitialAd(self: DashboardActivity): InterstitialAd? {
        return self.interstitialAd
    }

    private fun getRewardedAd(self: DashboardActivity): RewardedAd? {
        return self.loadedRewardAd
    }

    private fun getRewardErrorCode(self: DashboardActivity): Int {
        return self.rewardErrorCode
    }

    private fun setPopupHidden(self: DashboardActivity, doAnimate: Boolean) {
        self.hidePopup(doAnimate)
    }

    private fun isLoaderVisible(self: DashboardActivity): Boolean {
        return self.isLoaderShowing()
    }

    /**
     * Forwards to the private no-argument overload, which calls super.onBackPressed. That finishes
     * the exit without passing through the exitPending and interstitial logic in this class's
     * onBackPressed.
     */
    private fun invokeSuperOnBackPressed(self: DashboardActivity) {
        self.invokeSuperOnBackPressed()
    }

    private fun startRemoveAdsFlow(self: DashboardActivity) {
        self.onRemoveAdsRequested()
    }

    private fun loadRewardedAdWithRetry(self: DashboardActivity, retryCount: Int) {
        self.loadRewardedAd(retryCount)
    }

    private fun setExitPending(self: DashboardActivity, exitFlag: Boolean) {
        self.exitPending = exitFlag
    }

    /**
     * Leaves the popup alone if the subscribe card is no longer there. Otherwise it fills the
     * title, price and description from removeAdsSku and swaps the spinner for the content group.
     */
    private fun showRemoveAdsDetails() {
        val popupView: FrameLayout = findViewById<FrameLayout>(ViewIds.popupView)
        if (popupView.findViewById<CardView>(ViewIds.cvSubscription) == null) {
            return
        }
        popupView.findViewById<TextView>(ViewIds.tvSubscriptionTitle).text =
            resources.getString(R.string.align_it_pro)
        popupView.findViewById<TextView>(ViewIds.tvSubscriptionPrice).text = removeAdsSku!!.price
        popupView.findViewById<TextView>(ViewIds.tvSubscriptionDescription).text = removeAdsSku!!.description
        popupView.findViewById<ProgressBar>(ViewIds.subscriptionProgress).visibility = View.GONE
        popupView.findViewById<Group>(ViewIds.groupSubscriptionContent).visibility = View.VISIBLE
    }

    private fun setInterstitialAd(self: DashboardActivity, interstitialAd: InterstitialAd?) {
        self.interstitialAd = interstitialAd
    }

    private fun setRewardedAd(self: DashboardActivity, rewardedAd: RewardedAd?) {
        self.loadedRewardAd = rewardedAd
    }

    private fun invokeSuperOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * An inner class, so it can reach the activity's helpers. Dismissal and show failure both
     * finish the exit that onBackPressed started. A successful show clears interstitialAd, so the
     * same ad is not reused.
     */
    inner class InterstitialAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Analytics.logEvent(
                "HomeScreen_Interstitial_onAdClosed",
                "HomeScreen_Interstitial_onAdClosed",
                "HomeScreen_Interstitial_onAdClosed"
            )
            invokeSuperOnBackPressed(this@DashboardActivity)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
            invokeSuperOnBackPressed(this@DashboardActivity)
        }

        override fun onAdShowedFullScreenContent() {
            Analytics.logEvent(
                "HomeScreen_Interstitial_onAdOpened",
                "HomeScreen_Interstitial_onAdOpened",
                "HomeScreen_Interstitial_onAdOpened"
            )
            setInterstitialAd(this@DashboardActivity, null)
        }
    }
}
