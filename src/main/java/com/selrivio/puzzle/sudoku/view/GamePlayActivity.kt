/*
 * Runs the sudoku play screen: it builds a PlaySudokuViewModel in onCreate, observes the game's
 * selection, board, mistakes and notes LiveData, and reflects each change into the board view,
 * number buttons, mistake markers and notes indicator. A Chronometer holds play time as its base,
 * and the elapsedTime field keeps the last reading, so every restart rebuilds the base from it and
 * stopped time is not counted. All popups (pause, settings, leave, second chance, rewards, loader,
 * result) go into the popupView FrameLayout, and its visibility tells the handlers whether a popup
 * is up. Rewarded ads pay for hints or a second chance, tracked by rewardedAd and adLoadState.
 * Back and quit paths may show an interstitial first.
 */
package com.selrivio.puzzle.sudoku.view

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.airbnb.lottie.LottieAnimationView
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.Theme
import com.selrivio.puzzle.sudoku.board.BoardView
import com.selrivio.puzzle.sudoku.model.Callback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import app.ads.NativeAdHelper
import app.dao.UserPurchaseDao
import app.popup.FontHelper
import app.popup.LogHelper
import app.popup.NetworkChecker
import app.popup.PopupHelper
import app.popup.ViewClickHelper
import app.puzzle.DailyPuzzleManager
import app.sound.SoundManager
import app.sound.SoundType
import app.sound.Toggle
import app.storage.UserHelper
import app.sound.FeedbackType

import app.config.ConfigLoader

import app.analytics.Analytics
import viewmodel.PlaySudokuViewModel
import app.puzzle.Board

/**
 * Being a BoardView.CellSelectionListener, taps on the board come back through onCellSelected.
 * Members such as gameLeaveView, interstitialAd, pendingBackAction, nativeAd, colorTheme,
 * clearContainer and disableKeepScreenOn are used here but are not declared in this class.
 */
class GamePlayActivity : BaseGamePlayActivity(), BoardView.CellSelectionListener {
    /**
     * Set in onCreate before any observer or click listener is registered, so every handler below
     * can use it.
     */
    private lateinit var viewModel: PlaySudokuViewModel
    /**
     * Index i holds the button for digit i + 1, which is what onNumberClick relies on.
     */
    private lateinit var buttons: List<TextView>
    /**
     * The three popup views are kept so their click handlers can find their own buttons again.
     * Each is null until its show method has run once.
     */
    private var secondChanceView: View? = null
    private var pauseGameView: View? = null
    private var settingsView: View? = null
    /**
     * At most one loaded rewarded ad is held. It is null while a load is running and again as soon
     * as the ad starts showing.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * -1 means no failure has been recorded since the last load began, which covers both a load in
     * flight and a loaded ad. Any other value is the LoadAdError code of the last failed load. The
     * watch handlers read it only after finding rewardedAd null.
     */
    private var adLoadState: Int = -1
    /**
     * True while the pause, settings or second-chance popup holds the game. While it is true, back
     * does nothing, onPause saves the stored elapsedTime, and a freshly loaded ad is shown as the
     * second-chance ad.
     */
    private var paused: Boolean = false
    /**
     * The last mistake count passed to updateMistakeIndicators.
     */
    private var mistakesShown = 0
    /**
     * The last value returned by getElapsedMillis, in milliseconds. Restarts set the chronometer
     * base to now minus this value; stopped at 95000, the clock resumes at 01:35.
     */
    private var elapsedTime: Long = 0
    /**
     * Copied from the game when the result popup is built and used in its mistakes text.
     */
    private var mistakeCount: Int = 0
    private var gameResultView : View?=
        null

    /**
     * The four observers registered in onCreate call these forwarders.
     */
    private fun onMistakesChanged(mistakes: Int){
        updateMistakeIndicators(mistakes)
    }

    private fun onNotesModeChanged(notesMode: Boolean?) {
        updateNotesMode(notesMode)
    }

    private fun onCellUpdated(cell: Pair<Int, Int>?) {
        updateCell(cell)
    }

    private fun onBoardUpdated(board: Board?) {
        updateBoard(board)
    }

    /**
     * i is the 0-based button index, so the first button inputs 1 and the last inputs 9.
     */
    private fun onNumberClick(i: Int, view: View) {
        viewModel.sudokuGame.inputNumber(i+1)
    }

    private fun onNotesClick(view: View) {
        // The action runs inside ViewClickHelper's callback, as do the other button handlers in
        // this class.
        ViewClickHelper.onViewClicked(findViewById<ConstraintLayout>(R.id.cl_notes), this, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("NotesFillGamePlay", "GamePlayScreen", "NotesFillGamePlay", "NotesFillGamePlay")
                viewModel.sudokuGame.toggleNotes()
            }
        })
    }

    private fun onEraserClick(view: View) {
        ViewClickHelper.onViewClicked(findViewById<ConstraintLayout>(R.id.cl_eraser), this, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("EraserClickGamePlay", "EraserClickGamePlay", "EraserClickGamePlay", "EraserClickGamePlay")
                viewModel.sudokuGame.clearCell()
            }
        })
    }

    private fun onHintClick(view: View) {
        ViewClickHelper.onViewClicked(findViewById<ConstraintLayout>(R.id.cl_hints), this, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("HintClickGamePlay", "HintClickGamePlay", "HintClickGamePlay", "HintClickGamePlay")
                requestHint()
            }
        })
    }

    private fun onUndoClick(view: View) {
        ViewClickHelper.onViewClicked(findViewById<ConstraintLayout>(R.id.cl_undo), this, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("UndoClickGamePlay", "UndoClickGamePlay", "UndoClickGamePlay", "UndoClickGamePlay")
                viewModel.sudokuGame.undo()
            }
        })
    }

    /**
     * Spends a hint point to reveal the selected cell. With no points and no remove-ads purchase,
     * it offers the rewards popup instead.
     */
    private fun requestHint() {
        // A finished puzzle takes no hints and logs nothing.
        if (viewModel.sudokuGame.isCompleted())
            return

        Analytics.logEvent("PuzzleHintClick", "PuzzleHintClick", "PuzzleHintClick", "PuzzleHintClick")

        // Both conditions must hold to send the user to the rewards popup. With a remove-ads
        // purchase, the else branch runs whatever the point count is.
        if (UserPurchaseDao.hasRemoveAdsPurchase().not() && UserHelper.getHintPoints(this) <= 0) {
            Analytics.logEvent("InGameAddRewardClick", "InGameAddRewardClick", "InGameAddRewardClick", "InGameAddRewardClick")
            showRewardsPopup()
        } else {
            // A fixed cell that already holds a digit shows a toast and returns before any point
            // is spent.
            if (!viewModel.sudokuGame.getSelectedCell().isEditable() && viewModel.sudokuGame.getSelectedCell().getValue() != 0) {
                Toast.makeText(this, "Already Filled Cell", Toast.LENGTH_SHORT).show()
                return
            }

            // The cell is revealed first, then one point is taken off.
            spendHint()
            UserHelper.addHintPoints(this, -1)
            // Only the step that lands on exactly 0 starts a fresh rewarded load. From 1 point,
            // the hint takes it to 0 and the load begins, so an ad may be ready when the rewards
            // popup next appears.
            if (UserHelper.getHintPoints(this) == 0) {
                loadRewardedAd(0)
            }
            onRewardPointsAddedText()
        }
    }

    /**
     * Shows getTotalHintPoints, a different getter from the getHintPoints that requestHint checks.
     * It runs after a spend, after a reward and in onResume.
     */
    private fun onRewardPointsAddedText() {
        findViewById<TextView>(R.id.tvHintCount).text = UserHelper.getTotalHintPoints(this).toString()
    }

    /**
     * Requests one rewarded ad. The callbacks either keep it for later, hand it to a waiting
     * loader, or report the failure. retryAttempt counts the no-fill retries.
     */
    private fun loadRewardedAd(retryAttempt: Int) {
        // Both resets come before the request, so while it runs the watch handlers see rewardedAd
        // null with state -1 and show the loader rather than a stale error.
        adLoadState = -1
        val realRewardID =  resources.getString(R.string.reward_ad_unit_id)

        rewardedAd = null

        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(
            this, realRewardID, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Kept for the watch handlers, which retry a network error themselves when the
                    // device is online again.
                    adLoadState = adError.code
                    // Only no-fill (code 3) is retried. retryAttempt runs 0 to 3, so there are at
                    // most four requests in a row. Any other code is reported at once.
                    if (adLoadState == AdRequest.ERROR_CODE_NO_FILL) {
                        if (retryAttempt < 3) {
                            Analytics.logEvent("RewardedAdRetryFill", "RewardedAdRetryFill", "RewardedAdRetryFill", "RewardedAdRetryFill")
                            loadRewardedAd(retryAttempt + 1)
                        } else if (isLoaderShowing()) {
                            hidePopup()
                            Analytics.logEvent("RewardedAdNoFill", "RewardedAdNoFill", "RewardedAdNoFill", "RewardedAdNoFill")

                            Toast.makeText(this@GamePlayActivity, "No Ads Available right now.", Toast.LENGTH_LONG).show()
                        }
                    } else if (isLoaderShowing()) {
                        hidePopup()

                        Analytics.logEvent("RewardedAdFailedToLoad", "RewardedAdFailedToLoad", "RewardedAdFailedToLoad", "RewardedAdFailedToLoad")

                        // Every failure code other than no-fill ends here with the no_network
                        // text.
                        Toast.makeText(this@GamePlayActivity, this@GamePlayActivity.getString(R.string.no_network), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    // A loader waiting for this ad is dismissed and the ad plays straight away: as
                    // the second chance while that popup holds the game (paused), else for hints.
                    // With no loader showing, the ad is only kept for the next click.
                    if (isLoaderShowing()) {
                        hidePopup()

                        Analytics.logEvent("RewardVideoLoaderWatch", "RewardVideoLoaderWatch", "RewardVideoLoaderWatch", "RewardVideoLoaderWatch")

                        if (paused) showRewardedAd() else showRewardedAdWithReward()
                    }
                }
            })
    }

    /**
     * Opened by updateMistakeIndicators at three or more mistakes. It clears the popup container,
     * holds the game with paused, and stops the clock before building the popup.
     */
    private fun showSecondChancePopup() {
        clearContainer()
        paused = true
        // stop() only freezes the display and leaves the base unchanged. The getElapsedMillis call
        // below, made right after, is what stores the stopped time in elapsedTime for the later
        // restart.
        findViewById<Chronometer>(R.id.chronometer).stop()

        secondChanceView = layoutInflater.inflate(R.layout.show_chance_popup, findViewById<FrameLayout>(R.id.popupView), false)

        // colorTheme supplies both backgrounds here. The leave, rewards and settings popups use
        // Theme.THEME_1 instead.
        secondChanceView!!.findViewById<ConstraintLayout>(R.id.clSecondChanceContent).background = resources.getDrawable(colorTheme.icon)
        secondChanceView!!.findViewById<View>(R.id.secondChanceHeader).background = resources.getDrawable(colorTheme.popupBackground)

        FontHelper.applyTextViewTypeface(secondChanceView!!.findViewById<TextView>(R.id.tv_back_to_home), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(secondChanceView!!.findViewById<TextView>(R.id.tv_watch_video), this@GamePlayActivity)

        val levelText: TextView = secondChanceView!!.findViewById<TextView>(R.id.tvSecondChanceDifficulty)
        levelText.text = viewModel.sudokuGame.getTitle()
        SoundManager.play(SoundType.LOOSE_GAME)

        val tSec: Long = getElapsedMillis() / 1000
        // Formats the time as MM:SS with zero padding. For 754 s, 754 / 60 = 12 and 754 % 60 = 34,
        // giving "12:34". For 65 s it gives "01:05", and for 42 s "00:42". From 100 minutes on,
        // the minutes take three digits.
        val tTime = "${if (tSec < 60) "00" else if (tSec / 60 > 9) tSec / 60 else "0" + tSec / 60}:${if (tSec % 60 > 9) tSec % 60 else "0" + tSec % 60}"
        val timeText: TextView = secondChanceView!!.findViewById<TextView>(R.id.tvSecondChanceTime)
        timeText.text = tTime

        secondChanceView!!.findViewById<TextView>(R.id.tv_back_to_home)
            .setOnClickListener { view -> onBackToHomeClick(this@GamePlayActivity, view) }

        secondChanceView!!.findViewById<TextView>(R.id.tv_watch_video)
            .setOnClickListener { view -> onWatchVideoClick(this@GamePlayActivity, view) }

        // Once popupView is visible, updateCell ignores selections and onBackPressed handles back
        // as a popup case, though paused makes back do nothing here.
        findViewById<FrameLayout>(R.id.popupView).addView(secondChanceView)
        PopupHelper.scaleInPopup(secondChanceView!!.findViewById<ConstraintLayout>(R.id.clSecondChancePopupRoot))

        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Ends the game with the elapsedTime captured when this popup opened and goes to the
     * dashboard.
     */
    private fun onBackToHomeClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.findViewById<TextView>(R.id.tv_back_to_home), activity, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("BackToHomeSecondChancePopUpGamePlay", "GamePlayScreen", "BackToHomeSecondChancePopUpGamePlay", "BackToHomeSecondChancePopUpGamePlay")
                // As Quit does, the lost game is ended, so an older save leaves nothing to resume.
                activity.viewModel.sudokuGame.finishGame(activity.elapsedTime)
                val dashboardIntent = Intent(activity, DashboardActivity::class.java)
                activity.startActivity(dashboardIntent)
                // finish() runs in the same callback, so the onPause that follows sees isFinishing
                // and skips saveProgress.
                activity.finish()
            }
        })
    }

    /**
     * Decides what the second-chance watch button does. A loaded ad plays now. While a load is
     * pending, a loader waits for it, and onAdLoaded plays it because paused is true. After a
     * network error, the load is retried only if the network is back. Any other failure gets a
     * toast.
     */
    private fun onWatchVideoClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.secondChanceView!!.findViewById<TextView>(R.id.tv_watch_video), activity, object : Callback {
            override fun call(vararg params: Any?) {
                try {
                    Analytics.logEvent("GetAChanceVideoStart", "GamePlayScreen", "GetAChanceVideoStart", "GetAChanceVideoStart")

                    if (activity.rewardedAd != null) {
                        // This is the second-chance variant. Its earned-reward callback runs
                        // onRewardPointsAdded, which resumes play rather than adding hints.
                        activity.showRewardedAd()
                    } else if (activity.adLoadState == -1) {
                        Analytics.logEvent("GetAChanceVideoLoader", "GamePlayScreen", "GetAChanceVideoLoader", "GetAChanceVideoLoader")

                        activity.showRewardLoader()
                    } else if (activity.adLoadState == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        if (NetworkChecker.isNetworkAvailable(activity)) {
                            // The request goes out before the loader is added. Its result only
                            // arrives later through the load callback, which looks for the loader
                            // with isLoaderShowing.
                            activity.loadRewardedAd(0)
                            activity.showRewardLoader()
                        } else {
                            Analytics.logEvent("GetAChanceAdFailedToShow", "GamePlayScreen", "GetAChanceAdFailedToShow", "GetAChanceAdFailedToShow")
                            Toast.makeText(activity, "Network not Available.", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Analytics.logEvent("GetAChanceAdFailedToShow", "GamePlayScreen", "GetAChanceAdFailedToShow", "GetAChanceAdFailedToShow")
                        Toast.makeText(activity, "No Ads Available right now.", Toast.LENGTH_LONG).show()
                    }
                } catch (ex: Exception) {
                    // Any exception is only logged, and the second-chance popup stays up.
                    LogHelper.logError(GamePlayActivity::class.java.simpleName, ex)
                }
            }
        })
    }

    /**
     * Asks whether to leave the game. Unlike pause and settings it does not set paused, so back
     * still works and closes it, restarting the clock the way the close button does.
     */
    private fun showLeavePopup() {
        // Stores the time into elapsedTime before the stop; onLeaveCloseClick and onPause both use
        // that stored value.
        getElapsedMillis()
        findViewById<Chronometer>(R.id.chronometer).stop()

        clearContainer()

        // gameLeaveView is also where showNativeAd looks for its NativeAdView.
        gameLeaveView = layoutInflater.inflate(R.layout.game_play_action_popup_with_ad,
            findViewById<FrameLayout>(R.id.popupView),false)

        // These colours and backgrounds come from the fixed Theme.THEME_1, not from colorTheme.
        gameLeaveView.findViewById<ConstraintLayout>(R.id.clActionContent)
            .background = resources.getDrawable(Theme.THEME_1.icon)

        gameLeaveView.findViewById<View>(R.id.actionPopupHeader)
            .background = resources.getDrawable(Theme.THEME_1.popupBackground)

        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA)
            .background = resources.getDrawable(R.drawable.resume_btn_bg)

        gameLeaveView.findViewById<TextView>(R.id.tvActionMessage)
            .setTextColor(resources.getColor(Theme.THEME_1.backgroundColor))

        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA)
            .setTextColor (resources.getColor(R.color.white))

        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).text = resources.getString(R.string.popup_yes)
        gameLeaveView.findViewById<TextView>(R.id.tvActionMessage).text = resources.getString(R.string.message_back_press)

        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA)
            .setOnClickListener { view -> onQuitClick(this@GamePlayActivity, view) }

        gameLeaveView.findViewById<ImageView>(R.id.ivActionClose)
            .setOnClickListener { view -> onLeaveCloseClick(this@GamePlayActivity, view) }
        findViewById<FrameLayout>(R.id.popupView).addView(gameLeaveView)

        PopupHelper.scaleInPopup(gameLeaveView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot))
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Ends the game and goes to the dashboard. It logs the left-in-middle result, then hands over
     * to handleBackAction(2), which shows a loaded interstitial before the final finish.
     */
    private fun onQuitClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA), activity, object : Callback {
            override fun call(vararg params: Any?) {
                activity.hidePopup()

                // The time is read for finishGame before the timer stops.
                activity.viewModel.sudokuGame.finishGame(activity.getElapsedMillis())
                activity.findViewById<Chronometer>(R.id.chronometer).stop()

                val dashboardIntent = Intent(activity, DashboardActivity::class.java)
                activity.startActivity(dashboardIntent)
                activity.finish()

                // The "SinglePlayerResult" events are sent on every quit. The "FirstSinglePResult"
                // events below are sent only while the first-time flag is still unset.
                Analytics.logEvent("SinglePlayerResult", "SinglePlayerResult", "SinglePlayerResult_LeftInMiddle", "LeftInMiddle_difficultyLevel")
                Analytics.logCustomEvent("SinglePlayerResult_LeftInMiddle_difficultyLevel", "SinglePlayerResult_LeftInMiddle_difficultyLevel", "SinglePlayerResult_LeftInMiddle_difficultyLevel")
                if(Analytics.isFlagSet(activity, "FIRSTTIME_SINGLEPLAYER_RESULT").not()){
                    Analytics.logEvent("FirstSinglePResult", "FirstSinglePResult", "FirstSinglePResult_LeftInMiddle", "LeftInMiddle_difficultyLevel")
                    Analytics.logCustomEvent("FirstSinglePResult_LeftInMiddle_difficultyLevel", "FirstSinglePResult_LeftInMiddle_difficultyLevel", "FirstSinglePResult_LeftInMiddle_difficultyLevel")
                    // Set right after the first-time events, so later quits skip that block.
                    Analytics.setFlag(activity, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
                }
                // Runs after finish() has already been called. With an interstitial loaded it
                // shows it with pendingBackAction 1, and without one it goes straight to action 1.
                activity.handleBackAction(2)
            }
        })
    }

    /**
     * Dismisses the leave popup and restarts the clock from the time stored in showLeavePopup.
     * Stopped at 125000 ms, the clock goes on from 02:05.
     */
    private fun onLeaveCloseClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.gameLeaveView.findViewById<ImageView>(R.id.ivActionClose), activity, object : Callback {
            override fun call(vararg params: Any?) {

                activity.hidePopup()
                activity.findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - activity.elapsedTime
                activity.findViewById<Chronometer>(R.id.chronometer).start()

                // Loads a native ad into the leave layout's NativeAdView once the popup has been
                // dismissed.
                activity.showNativeAd()
            }
        })
    }

    /**
     * Plays the held ad as the second chance. The full-screen callback is attached before show, so
     * dismiss, failure and start events all reach this screen.
     */
    private fun showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Each dismissal starts the next load, which resets adLoadState to -1.
                    loadRewardedAd(0)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    Analytics.logEvent("RewardedAdFailedToShow", "RewardedAdFailedToShow", "RewardedAdFailedToShow", "RewardedAdFailedToShow")

                    if (isLoaderShowing()) {
                        // A loader is still up only if this show came from onAdLoaded's loader
                        // path.
                        hidePopup()
                    }

                    // Code 2 gives the no_network text; any other code, or a null error, gives
                    // no_ads.
                    if(adError != null && adError.code == 2){
                        Toast.makeText(this@GamePlayActivity, getString(R.string.no_network), Toast.LENGTH_LONG).show()
                    }else{
                        Toast.makeText(this@GamePlayActivity, getString(R.string.no_ads), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onAdShowedFullScreenContent() {
                    // Cleared as soon as the ad starts, so the watch handlers do not pick the same
                    // ad again and fall through to their load-state checks.
                    rewardedAd = null
                }
            })
            if (rewardedAd != null) {
                // The lambda runs only when the user earns the reward, so closing early does not
                // resume the game.
                rewardedAd!!.show(this@GamePlayActivity) {
                    onRewardPointsAdded()
                }
            }
        }
    }

    /**
     * Shows the win popup when updateBoard finds the puzzle completed, before the game is finished
     * with its time. The popup is built and added invisible, and then slides in after a delay.
     */
    private fun showGameResult() {
        mistakeCount = viewModel.sudokuGame.getMistakes()

        gameResultView = layoutInflater.inflate(R.layout.game_result_layout, findViewById<FrameLayout>(R.id.popupView), false)

        // The win animation lives in the activity layout, not in the popup, and plays behind it.
        findViewById<LottieAnimationView>(R.id.lottieWinAnimation).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.lottieWinAnimation).speed = 1.5f
        findViewById<LottieAnimationView>(R.id.lottieWinAnimation).playAnimation()

        gameResultView!!.findViewById<TextView>(R.id.tvResultText).setTextColor(resources.getColor(colorTheme.foregroundColor))
        // The leave button is hidden once the game is won.
        findViewById<ImageView>(R.id.ivLeaveGame).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.popupView).setBackgroundColor(resources.getColor(R.color.transparent))
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvResultText), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvNewMatchCTA), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvbest_timeText), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvbest_time), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvwin_time), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvwin_timeText), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tv_all_statistics), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tvContinueCTA), this)
        FontHelper.applyTextViewTypeface(gameResultView!!.findViewById<TextView>(R.id.tv_selected_level_mode_in_daily), this)
        SoundManager.play(SoundType.WIN_GAME)
        gameResultView!!.findViewById<TextView>(R.id.tvResultText).text =resources.getString(R.string.you_won)
        gameResultView!!.findViewById<ImageView>(R.id.iv_trophy_sticker).visibility = View.INVISIBLE
        gameResultView!!.findViewById<TextView>(R.id.tvResultDifficulty).text = viewModel.sudokuGame.getTitle()

        // No mistakes shows the no_mistakes view. One mistake uses the win_with_mistake string.
        // Two or more use win_with_mistakeee, so 2 gives "<win_with_mistakes> 2
        // <win_with_mistakeee>".
        if (viewModel.sudokuGame.getMistakes() == 0) {
            gameResultView!!.findViewById<TextView>(R.id.no_mistakes).visibility = View.VISIBLE
        } else {
            gameResultView!!.findViewById<TextView>(R.id.mistakes).visibility = View.VISIBLE
            if(viewModel.sudokuGame.getMistakes() == 1) gameResultView!!.findViewById<TextView>(R.id.mistakes).text = resources.getString(R.string.win_with_mistakes) + " " + mistakeCount + " " + resources.getString(R.string.win_with_mistake)
            else gameResultView!!.findViewById<TextView>(R.id.mistakes).text = resources.getString(R.string.win_with_mistakes) + " " + mistakeCount + " " + resources.getString(R.string.win_with_mistakeee)
        }

        // Same MM:SS formatting as the second-chance popup.
        val tSec: Long = getElapsedMillis() / 1000
        val tTime = "${if (tSec < 60) "00" else if (tSec / 60 > 9) tSec / 60 else "0" + tSec / 60}:${if (tSec % 60 > 9) tSec % 60 else "0" + tSec % 60}"
        gameResultView!!.findViewById<TextView>(R.id.tvwin_time).text = tTime

        gameResultView!!.findViewById<TextView>(R.id.tvContinueCTA)
            .setOnClickListener { view -> onContinueClick(this@GamePlayActivity, view) }

        gameResultView!!.findViewById<ConstraintLayout>(R.id.clAllStatistics)
            .setOnClickListener { view -> onStatisticsClick(this@GamePlayActivity, view) }

        findViewById<FrameLayout>(R.id.popupView).addView(gameResultView)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE

        // The root stays invisible until animateResultPopup slides it in 200 ms later.
        gameResultView!!.findViewById<ConstraintLayout>(R.id.clResultPopupRoot).visibility = View.INVISIBLE
        gameResultView!!.postDelayed({ animateResultPopup(this@GamePlayActivity) }, 200)
    }

    /**
     * Returns to the dashboard directly, with no interstitial step.
     */
    private fun onContinueClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.gameResultView!!.findViewById<TextView>(R.id.tvContinueCTA), activity, object : Callback {
            override fun call(vararg params: Any?) {
                activity.hidePopup()
                Analytics.logEvent("SinglePlayerPlayAgainClicked", "SinglePlayerPlayAgainClicked", "SinglePlayerPlayAgainClicked", "SinglePlayerPlayAgainClicked")
                val dashboardIntent = Intent(activity, DashboardActivity::class.java)
                activity.startActivity(dashboardIntent)
                activity.finish()
            }
        })
    }

    private fun onStatisticsClick(activity: GamePlayActivity, view: View) {
        // Statistics from the result popup closes the game screen. The statistics link in the
        // settings popup (onStatsSettingsClick) keeps it open under the new screen.
        activity.startActivity(Intent(activity, GameStatisticsActivity::class.java))
        activity.finish()
    }

    /**
     * Slides the result root in and scales the whole result view.
     */
    private fun animateResultPopup(activity: GamePlayActivity) {
        PopupHelper.slideInPopup(activity.gameResultView!!.findViewById<ConstraintLayout>(R.id.clResultPopupRoot))
        activity.scaleFinalView(activity.gameResultView!!)
    }

    /**
     * Holds the game for the pause popup. paused makes back do nothing until Resume is tapped, and
     * the time shown is read right after the stop.
     */
    private fun showPausePopup() {
        clearContainer()
        paused = true
        findViewById<Chronometer>(R.id.chronometer).stop()

        pauseGameView = layoutInflater.inflate(R.layout.show_pause_game_popup,findViewById<FrameLayout>(R.id.popupView), false)

        pauseGameView!!.findViewById<ConstraintLayout>(R.id.clPauseGameContent)
            .background = resources.getDrawable(colorTheme.icon)

        pauseGameView!!.findViewById<View>(R.id.pauseGameHeader)
            .background = resources.getDrawable(colorTheme.popupBackground)

        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_game), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_difficulty_name), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_time), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_time_counting), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_resume_game), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_difficulty_name_title), this@GamePlayActivity)
        FontHelper.applyTextViewTypeface(pauseGameView!!.findViewById<TextView>(R.id.tv_pause_daily_date), this@GamePlayActivity)

        val levelText: TextView = pauseGameView!!.findViewById<TextView>(R.id.tv_pause_difficulty_name)
        levelText.text = viewModel.sudokuGame.getTitle()

        // This reading, taken just after the stop, is what onResumeClick restarts from.
        val tSec = getElapsedMillis() / 1000
        val tTime = "${if (tSec < 60) "00" else if (tSec / 60 > 9) tSec / 60 else "0" + tSec / 60}:${if (tSec % 60 > 9) tSec % 60 else "0" + tSec % 60}"
        val timeText: TextView = pauseGameView!!.findViewById<TextView>(R.id.tv_pause_time_counting)
        timeText.text = tTime

        pauseGameView!!.findViewById<TextView>(R.id.tv_pause_resume_game)
            .setOnClickListener { view -> onResumeClick(this@GamePlayActivity, view) }

        findViewById<FrameLayout>(R.id.popupView).addView(pauseGameView)

        PopupHelper.scaleInPopup(pauseGameView!!.findViewById<ConstraintLayout>(R.id.clPauseGamePopupRoot))
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Clears paused, hides the popup and rebuilds the chronometer base from the stored elapsedTime
     * so the pause does not count.
     */
    private fun onResumeClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.pauseGameView!!.findViewById<TextView>(R.id.tv_pause_resume_game), activity, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("ResumeGameInPauseGamePopUpGamePlayScreen", "GamePlayScreen", "ResumeGameInPauseGamePopUpGamePlayScreen", "ResumeGameInPauseGamePopUpGamePlayScreen")
                activity.paused = false
                activity.hidePopup()
                activity.findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - activity.elapsedTime
                activity.findViewById<Chronometer>(R.id.chronometer).start()
            }
        })
    }

    /**
     * Plays the held ad for hints. It has the same callbacks as showRewardedAd, but the earned
     * reward goes to onRewardAdded, which grants points.
     */
    private fun showRewardedAdWithReward() {
        if (rewardedAd != null) {
            rewardedAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadRewardedAd(0)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    Analytics.logEvent("RewardedAdFailedToShow", "RewardedAdFailedToShow", "RewardedAdFailedToShow", "RewardedAdFailedToShow")

                    if (isLoaderShowing()) {
                        hidePopup()
                    }

                    if(adError != null && adError.code == 2){
                        Toast.makeText(this@GamePlayActivity, getString(R.string.no_network), Toast.LENGTH_LONG).show()
                    }else{
                        Toast.makeText(this@GamePlayActivity, getString(R.string.no_ads), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onAdShowedFullScreenContent() {
                    rewardedAd = null
                }
            })

            if (rewardedAd != null) {
                rewardedAd!!.show(this@GamePlayActivity) {
                    onRewardAdded()
                }
            }
        }
    }

    /**
     * Offers an ad for extra hints. It does not clear the container or stop the clock, and is
     * added on top of whatever popupView holds.
     */
    private fun showRewardsPopup() {
        val rewardsView = layoutInflater.inflate(R.layout.rewards_popup, findViewById<FrameLayout>(R.id.popupView), false)
        rewardsView.findViewById<ConstraintLayout>(R.id.clRewardsContent).background = resources.getDrawable(Theme.THEME_1.icon)
        rewardsView.findViewById<View>(R.id.rewardsHeader).background = resources.getDrawable(Theme.THEME_1.popupBackground)
        rewardsView.findViewById<TextView>(R.id.tvWatchCTA).background = resources.getDrawable(R.drawable.resume_btn_bg)
        rewardsView.findViewById<TextView>(R.id.tvRewardsTitle).setTextColor(resources.getColor(Theme.THEME_1.backgroundColor))
        rewardsView.findViewById<TextView>(R.id.tvRewardHints).setTextColor(resources.getColor(Theme.THEME_1.backgroundColor))
        // The label reads "+", then the configured reward count, then the hint string; a count of
        // 3 gives "+3 " followed by that string.
        rewardsView.findViewById<TextView>(R.id.tvRewardHints).text = "+" + ConfigLoader.getRewardHintCount() + " " + resources.getString(R.string.hint)

        rewardsView.findViewById<TextView>(R.id.tvWatchCTA)
            .setOnClickListener { view -> onWatchAdClick(rewardsView, this@GamePlayActivity, view) }

        rewardsView.findViewById<ImageView>(R.id.ivRewardsClose)
            .setOnClickListener { view -> onRewardsCloseClick(rewardsView, this@GamePlayActivity, view) }

        // Giving the root a click listener makes it clickable, so taps on the popup's background
        // are used up by it and not passed on to views beneath.
        rewardsView.setOnClickListener { view -> noOpClick(view) }
        findViewById<FrameLayout>(R.id.popupView).addView(rewardsView)

        PopupHelper.scaleInPopup(rewardsView.findViewById<ConstraintLayout>(R.id.clGamePlayRewardsRoot))
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Hides the rewards popup, then takes the same steps as the second-chance button. Here a ready
     * ad goes to showRewardedAdWithReward. A pending load shows the loader, and onAdLoaded then
     * picks the hint variant unless paused is set.
     */
    private fun onWatchAdClick(rewardsView: View, activity: GamePlayActivity, view: View) {

        ViewClickHelper.onViewClicked(rewardsView.findViewById<TextView>(R.id.tvWatchCTA), activity, object : Callback {
            override fun call(vararg params: Any?) {
                try {
                    activity.hidePopup()
                    Analytics.logEvent("RewardVideoStart", "GamePlayScreen", "RewardVideoStart", "RewardVideoStart")

                    if (activity.rewardedAd != null) {
                        activity.showRewardedAdWithReward()
                    } else if (activity.adLoadState == -1) {
                        Analytics.logEvent("RewardVideoLoader", "GamePlayScreen", "RewardVideoLoader", "RewardVideoLoader")
                        activity.showRewardLoader()
                    } else if (activity.adLoadState == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        if (NetworkChecker.isNetworkAvailable(activity)) {
                            activity.loadRewardedAd(0)
                            activity.showRewardLoader()
                        } else {
                            Analytics.logEvent("RewardedAdFailedToShow", "GamePlayScreen", "RewardedAdFailedToShow", "RewardedAdFailedToShow")
                            Toast.makeText(activity, "Network not Available.", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Analytics.logEvent("RewardedAdFailedToShow", "GamePlayScreen", "RewardedAdFailedToShow", "RewardedAdFailedToShow")
                        Toast.makeText(activity, "No Ads Available right now.", Toast.LENGTH_LONG).show()
                    }
                } catch (ex: Exception) {
                    LogHelper.logError(GamePlayActivity::class.java.simpleName, ex)
                }
            }
        })
    }

    /**
     * Only hides the popup; no point or ad state changes.
     */
    private fun onRewardsCloseClick(rewardsView: View, activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(rewardsView.findViewById<ImageView>(R.id.ivRewardsClose), activity, object : Callback {
            override fun call(vararg params: Any?) {
                activity.hidePopup()
            }
        })
    }

    /**
     * Does nothing; it exists so the rewards root has a click listener.
     */
    private fun noOpClick(view: View) {}

    /**
     * Stores the time, clears the container, holds the game and stops the clock, as the pause
     * popup does.
     */
    private fun showSettingsPopup() {
        getElapsedMillis()
        clearContainer()
        paused = true
        findViewById<Chronometer>(R.id.chronometer).stop()

        Analytics.logEvent("settingsClick", "GamePlayScreen", "settingsClick", "settingsClick")

        settingsView = layoutInflater.inflate(R.layout.settings_popup_view,findViewById<FrameLayout>(R.id.popupView), false)

        settingsView!!.findViewById<ConstraintLayout>(R.id.clSettingsContent)
            .background = resources.getDrawable(Theme.THEME_1.icon)

        settingsView!!.findViewById<View>(R.id.settingsHeader)
            .background = resources.getDrawable(Theme.THEME_1.popupBackground)

        settingsView!!.findViewById<TextView>(R.id.tvSettingsTitle)
            .setTextColor(resources.getColor(Theme.THEME_1.backgroundColor))

        settingsView!!.findViewById<TextView>(R.id.tvPrivacyPolicy)
            .setTextColor(resources.getColor(Theme.THEME_1.backgroundColor))

        settingsView!!.findViewById<TextView>(R.id.tvSoundTitle)
            .setTextColor(resources.getColor(Theme.THEME_1.backgroundColor))

        // The privacy link is made invisible, so its listener below gets no taps unless the link
        // is made visible. The statistics link is shown instead.
        settingsView!!.findViewById<TextView>(R.id.tvPrivacyPolicy).visibility = View.INVISIBLE
        settingsView!!.findViewById<TextView>(R.id.tv_all_statistics_in_settings).visibility = View.VISIBLE

        settingsView!!.findViewById<ImageView>(R.id.btnSettingClose)
            .setOnClickListener { view -> onSettingsCloseClick(this@GamePlayActivity, view) }

        settingsView!!.findViewById<TextView>(R.id.tv_all_statistics_in_settings)
            .setOnClickListener { view -> onStatsSettingsClick(this@GamePlayActivity, view) }

        settingsView!!.findViewById<TextView>(R.id.tvPrivacyPolicy)
            .setOnClickListener { view -> onPrivacyPolicyClick(this@GamePlayActivity, view) }

        // A local var captured by the icon listener and replaced with each toggle's result, so
        // taps alternate: OFF, then ON, then OFF.
        var soundSettingStatus = UserHelper.getSetting(this, FeedbackType.SOUND)

        settingsView!!.findViewById<ImageView>(R.id.ivSound).setOnClickListener { view -> soundSettingStatus = onSoundToggleClick(soundSettingStatus, this@GamePlayActivity, view) }

        // Sets the icon from the stored setting when the popup opens.
        if (soundSettingStatus == Toggle.ON) {
            settingsView!!.findViewById<ImageView>(R.id.ivSound)
                .setImageDrawable(resources.getDrawable(R.drawable.ic_music_on))
        } else {
            settingsView!!.findViewById<ImageView>(R.id.ivSound)
                .setImageDrawable(resources.getDrawable(R.drawable.ic_music_off))
        }

        findViewById<FrameLayout>(R.id.popupView).addView(settingsView)

        PopupHelper.scaleInPopup(settingsView!!.findViewById<ConstraintLayout>(R.id.clSettingsPopupRoot))
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Unpauses, hides the popup and restarts the clock from the time stored when settings opened.
     */
    private fun onSettingsCloseClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.settingsView!!.findViewById<ImageView>(R.id.btnSettingClose), activity, object : Callback {
            override fun call(vararg params: Any?) {
                activity.paused = false
                activity.hidePopup()

                activity.findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - activity.elapsedTime
                activity.findViewById<Chronometer>(R.id.chronometer).start()
            }
        })
    }

    /**
     * Opens statistics over this screen, which stays open and paused. Its onPause then saves the
     * stored elapsedTime.
     */
    private fun onStatsSettingsClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.settingsView!!.findViewById<TextView>(R.id.tv_all_statistics_in_settings), activity, object : Callback {
            override fun call(vararg params: Any?) {
                activity.startActivity(Intent(activity, GameStatisticsActivity::class.java))
            }
        })
    }

    /**
     * Opens the policy page with an ACTION_VIEW intent, then logs the click.
     */
    private fun onPrivacyPolicyClick(activity: GamePlayActivity, view: View) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.puzzle-studio.example/policy.html")))
        Analytics.logEvent("PrivacyPolicyClick", "GamePlayScreen", "PrivacyPolicyClick", "PrivacyPolicyClick")
    }

    // Flips the sound setting and returns the new state.
    private fun onSoundToggleClick(soundSettingStatus: Toggle?, activity: GamePlayActivity, view: View): Toggle {
        // Only OFF switches on, and ON or null switch off. The tick sound plays only when
        // switching on.
        if (soundSettingStatus == Toggle.OFF) {
            val newStatus = Toggle.ON
            UserHelper.setSetting(activity, FeedbackType.SOUND, newStatus)
            activity.settingsView!!.findViewById<ImageView>(R.id.ivSound).setImageDrawable(activity.resources.getDrawable(R.drawable.ic_music_on))
            SoundManager.play(SoundType.TICK)
            Analytics.logEvent("SoundClick", "GamePlayScreen", "SoundClick", "ON")
            return newStatus
        } else {
            Analytics.logEvent("SoundClick", "GamePlayScreen", "SoundClick", "OFF")
            val newStatus = Toggle.OFF
            UserHelper.setSetting(activity, FeedbackType.SOUND, newStatus)
            activity.settingsView!!.findViewById<ImageView>(R.id.ivSound).setImageDrawable(activity.resources.getDrawable(R.drawable.ic_music_off))
            return newStatus
        }
    }

    /**
     * A digit placed nine times has its button hidden. With counts[4] == 9, the five button
     * becomes invisible.
     */
    private fun setButtonVisibility(button: TextView, count: Int) {
        button.visibility = if (count == 9) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Adds the spinner without clearing the container. isLoaderShowing finds it by its
     * rewardLoaderProgress view.
     */
    private fun showRewardLoader() {
        val rewardLoaderView = layoutInflater.inflate(R.layout.reward_loader_view, findViewById<FrameLayout>(R.id.popupView), false)
        findViewById<FrameLayout>(R.id.popupView).addView(rewardLoaderView)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Grants the second chance: it closes the popup, unpauses, restarts the clock from the time
     * stored when the popup opened, and clears only the third mistake marker. The view model's
     * mistake count is not changed here.
     */
    private fun onRewardPointsAdded() {
        Analytics.logEvent("HintRewardPointsAdded", "HintRewardPointsAdded", "HintRewardPointsAdded", "HintRewardPointsAdded")
        hidePopup()
        paused = false
        findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - elapsedTime
        findViewById<Chronometer>(R.id.chronometer).start()
        findViewById<ImageView>(R.id.ivMistakeThree).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivMistakeThreeEmpty).visibility = View.VISIBLE
    }

    /**
     * Pushes the new board into BoardView, handles completion, then updates which number buttons
     * are visible. A null board throws at the !! cast.
     */
    private fun updateBoard(board: Board?) {
        findViewById<BoardView>(R.id.sudokuBoardView).setSudoku(board!!)

        // The timer is stopped before the result popup reads the elapsed time. finishGame then
        // reads it again.
        if (viewModel.sudokuGame.isCompleted()) {
            findViewById<Chronometer>(R.id.chronometer).stop()
            showGameResult()
            viewModel.sudokuGame.finishGame(getElapsedMillis())
        }
        // One count per digit; index 0 is digit 1 and maps to oneButton.
        val counts = viewModel.sudokuGame.getNumberCounts()

        for (i in counts.indices) {
            when (i) {
                0 -> setButtonVisibility(findViewById<TextView>(R.id.oneButton),counts[i])
                1 -> setButtonVisibility(findViewById<TextView>(R.id.twoButton),counts[i])
                2 -> setButtonVisibility(findViewById<TextView>(R.id.threeButton),counts[i])
                3 -> setButtonVisibility(findViewById<TextView>(R.id.fourButton),counts[i])
                4 -> setButtonVisibility(findViewById<TextView>(R.id.fiveButton),counts[i])
                5 -> setButtonVisibility(findViewById<TextView>(R.id.sixButton),counts[i])
                6 -> setButtonVisibility(findViewById<TextView>(R.id.sevenButton),counts[i])
                7 -> setButtonVisibility(findViewById<TextView>(R.id.eightButton),counts[i])
                8 -> setButtonVisibility(findViewById<TextView>(R.id.nineButton),counts[i])
                else -> setButtonVisibility(findViewById<TextView>(R.id.oneButton),counts[i])
            }
        }
    }

    /**
     * Markers are only ever filled here. 0 mistakes changes nothing, and only onRewardPointsAdded
     * clears a marker.
     */
    private fun updateMistakeIndicators(mistakes: Int) {
        // Recorded before the markers change; the check at the end reads it.
        mistakesShown = mistakes
        if (mistakes == 1) {
            findViewById<ImageView>(R.id.ivMistakeOne).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMistakeOneEmpty).visibility = View.INVISIBLE
        } else if (mistakes == 2) {
            findViewById<ImageView>(R.id.ivMistakeOne).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMistakeOneEmpty).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivMistakeTwo).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMistakeTwoEmpty).visibility = View.INVISIBLE
        } else if (mistakes >= 3) {
            findViewById<ImageView>(R.id.ivMistakeOne).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMistakeOneEmpty).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivMistakeTwo).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMistakeTwoEmpty).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivMistakeThree).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMistakeThreeEmpty).visibility = View.INVISIBLE
        }

        // Every emission of three or more opens the second-chance popup again. With mistakes at 4,
        // it appears even though the markers stay filled.
        if (mistakesShown >= 3) {
            showSecondChancePopup()
        }
    }

    /**
     * Adds the configured reward count to the hint points and refreshes the label.
     */
    private fun onRewardAdded() {
        Analytics.logEvent("HintRewardPointsAdded", "HintRewardPointsAdded", "HintRewardPointsAdded", "HintRewardPointsAdded")
        UserHelper.addHintPoints(this, ConfigLoader.getRewardHintCount().toInt())
        onRewardPointsAddedText()
    }

    /**
     * Moves the board highlight to the selected cell, unless a popup is visible. A null cell does
     * nothing, and the let result is returned as Unit?.
     */
    fun updateCell(cell: Pair<Int, Int>?): Unit? = cell?.let {
        if (findViewById<FrameLayout>(R.id.popupView).visibility != View.VISIBLE) {
            findViewById<BoardView>(R.id.sudokuBoardView).selectCell(it.first, it.second)
        }
    }

    /**
     * A null mode does nothing. true shows tvNotesOn, and false shows tvNotesOff.
     */
    fun updateNotesMode(notesMode: Boolean?): Unit? = notesMode?.let {
        if (it) {
            findViewById<TextView>(R.id.tvNotesOn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNotesOff).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tvNotesOn).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvNotesOff).visibility = View.VISIBLE
        }
        // The indicator's background is tinted with MULTIPLY, red when notes are on and light gray
        // when off.
        val color = if (it) ContextCompat.getColor(this, R.color.red) else Color.LTGRAY
        findViewById<ImageView>(R.id.ivNotesIndicator).background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Removes popupView's content through PopupHelper, animated unless doAnimate is false.
     */
    fun hidePopup(doAnimate: Boolean = true){
        val container = findViewById<FrameLayout>(R.id.popupView)
        PopupHelper.dismissPopup(container, doAnimate)
    }

    /**
     * Reveals the selected cell through revealCell. requestHint has already returned before this
     * when the cell is fixed and filled.
     */
    private fun spendHint() {
        if (!viewModel.sudokuGame.getSelectedCell().isEditable() && viewModel.sudokuGame.getSelectedCell().getValue() != 0) {
            Toast.makeText(this, "Already Filled Cell", Toast.LENGTH_SHORT).show()
        }
        viewModel.sudokuGame.revealCell()
    }

    /**
     * Negative coordinates are dropped, so only a pair with both values at 0 or above reaches
     * selectCell.
     */
    override fun onCellSelected(row: Int, col: Int) {
        if (row >= 0 && col >= 0) {
            viewModel.sudokuGame.selectCell(row, col)
        }
    }

    /**
     * Also stores the result in elapsedTime. It counts from the chronometer base whether or not
     * the clock is stopped, so callers read it at the moment they stop it. With base 1000000 and
     * now 1125000, it returns 125000.
     */
    fun getElapsedMillis(): Long {
        elapsedTime = SystemClock.elapsedRealtime() - findViewById<Chronometer>(R.id.chronometer).base
        return elapsedTime
    }

    /**
     * True only while popupView is visible and holds the loader's progress bar, so other popups do
     * not count.
     */
    private fun isLoaderShowing(): Boolean {
        return findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE
                && findViewById<FrameLayout>(R.id.popupView)
                    .findViewById<ProgressBar>(R.id.rewardLoaderProgress) != null
    }

    /**
     * Keeps the display awake during play; any exception from the window call is only logged.
     */
    private fun enableKeepScreenOn() {
        try {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (ex: Exception) {
            LogHelper.logError(GamePlayActivity::class.java.simpleName, ex)
        }
    }

    // 1 leaves the screen, 2 and 3 show a loaded interstitial first, 5 pauses an unsolved game.
    fun handleBackAction(action: Int) {
        try {
            when (action) {
                // Action 1 drops the keep-screen-on flag and closes the activity.
                1 -> {
                    disableKeepScreenOn()
                    finish()
                }

                2 -> {
                    if (interstitialAd != null) {
                        // pendingBackAction is set before show, so it is in place when the ad's
                        // content callback runs. With no ad loaded, action 2 runs action 1
                        // directly.
                        pendingBackAction = 1
                        interstitialAd!!.show(this)
                    } else {
                        handleBackAction(1)
                    }
                }
                // Action 3 sets 4 as the pending action, or runs it directly when no interstitial
                // is loaded.
                3 -> {
                    if (interstitialAd != null) {
                        pendingBackAction = 4
                        interstitialAd!!.show(this)
                    } else {
                        handleBackAction(4)
                    }
                }
                // Action 5 sends a finished game down the interstitial path and opens the pause
                // popup for an unfinished one. Values with no branch do nothing.
                5 -> {
                    if (viewModel.sudokuGame.isCompleted()) {
                        handleBackAction(2)
                    } else {
                        showPausePopup()
                    }
                }
            }
        } catch (ex: Exception) {
            LogHelper.logError(GamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Ignores back while paused. For a won game, back with a popup visible goes through the
     * interstitial path, and without one it leaves at once. For an unfinished game, back closes
     * any popup, and with no popup it asks handleBackAction(5) to pause.
     */
    override fun onBackPressed() {
        if (paused) {
            return
        } else if (viewModel.sudokuGame.isCompleted()) {
            if (findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE) {
                handleBackAction(2)
            } else {
                handleBackAction(1)
            }
        } else if (findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE) {
            // The leave popup stopped the timer; closing it with back restarts it, as its close
            // button does.
            if (findViewById<FrameLayout>(R.id.popupView).findViewById<View>(R.id.clActionPopupRoot) != null) {
                findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - elapsedTime
                findViewById<Chronometer>(R.id.chronometer).start()
            }
            // Pause, settings and second chance set paused and return above, so this hides the
            // leave popup, the rewards popup or the loader.
            hidePopup ()
        } else {
            // No popup is up, so back pauses an unfinished game.
            handleBackAction(5)
        }
    }

    /**
     * Loads the banner again, logs the screen, and requests an interstitial only when
     * createAdRequest returns a request. A null request skips the load.
     */
    private fun loadInterstitialAd() {
        try {
            NativeAdHelper.loadBanner(findViewById<AdView>(R.id.ad_View), GamePlayActivity::class.java.simpleName)
            Analytics.logScreen ("GamePlayScreen")
            val adRequest = NativeAdHelper.createAdRequest()

            if(adRequest != null) {
                InterstitialAd.load(this@GamePlayActivity, resources.getString(R.string.full_screen_ad_unit_id), adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // A failed load leaves interstitialAd null, so back actions 2 and 3
                            // skip the ad.
                            interstitialAd = null
                        }

                        override fun onAdLoaded(ad: InterstitialAd) {
                            interstitialAd = ad
                            Analytics.logCustomEvent("GamePlayScreen_Interstitial_onAdLoaded", "GamePlayScreen_Interstitial_onAdLoaded", "GamePlayScreen_Interstitial_onAdLoaded")
                            // The callback is attached as soon as the ad loads, so a later show in
                            // handleBackAction has it ready.
                            interstitialAd?.setFullScreenContentCallback(GamePlayInterstitialCallback(this@GamePlayActivity))
                        }
                    }
                )
            }
        } catch (ex: Exception) {
            LogHelper.logError(GamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Sets up the screen in order: layout and banner, fonts, view model and game mode, game init,
     * clock, observers, button listeners, ads. A daily puzzle that cannot be played closes the
     * screen before initGame.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Analytics.logScreen ("GamePlayActivity")
        try {
            NativeAdHelper.loadBanner(findViewById<AdView>(R.id.ad_View), GamePlayActivity::class.java.simpleName)
        } catch (ex: Exception) {
            LogHelper.logError(GamePlayActivity::class.java.simpleName, ex)
        }

        findViewById<BoardView>(R.id.sudokuBoardView).setOnCellSelectedListener(this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.oneButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.twoButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.threeButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.fourButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.fiveButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.sixButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.sevenButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.eightButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.nineButton), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.tv_notes), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.tv_Eraser), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.tv_undo), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.tv_hint), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(R.id.tvDifficultyLevel), this)

        viewModel =
            ViewModelProviders.of(this).get(PlaySudokuViewModel::class.java)

        // The resume flag and the daily date must reach the view model before initGame.
        viewModel.setResumeGame(intent.getBooleanExtra(EXTRA_RESUME_GAME, false))

        if (intent.hasExtra(EXTRA_DAILY_PUZZLE_DATE)) {
            // The date extra is read as a Long, which getDayCalendar turns into a calendar.
            val calendar = DailyPuzzleManager.getDayCalendar(intent.getLongExtra(EXTRA_DAILY_PUZZLE_DATE, 0))
            // A daily puzzle whose date fails isPlayableOn closes the screen before initGame. A
            // missing extra value would read as 0.
            if (!DailyPuzzleManager.isPlayableOn(calendar)) {
                finish()
                return
            } else
                viewModel.setDailyPuzzleDate(calendar)
        }

        // Runs for both new and resumed games, after the mode is set.
        viewModel.initGame()

        // The clock starts from the game's stored time; a saved 300000 ms shows 05:00.
        findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime() - viewModel.sudokuGame.getElapsedTime()
        findViewById<Chronometer>(R.id.chronometer).start()

        val levelText: TextView = findViewById<TextView>(R.id.tvDifficultyLevel)
        levelText.text = viewModel.sudokuGame.getTitle()
        // The observers are bound to this activity's lifecycle. The mistakes observer can open the
        // second-chance popup as soon as a loaded game reports three or more.
        viewModel.sudokuGame.getSelectionData().observe(this) { cell -> onCellUpdated(cell) }
        viewModel.sudokuGame.getBoardLiveData().observe(this) { board -> onBoardUpdated(board) }
        viewModel.sudokuGame.getMistakesLiveData().observe(this) { mistakes -> onMistakesChanged(mistakes) }
        viewModel.sudokuGame.getNotesLiveData().observe(this) { notesMode -> onNotesModeChanged(notesMode) }
        buttons = listOf(
            findViewById<TextView>(R.id.oneButton),
            findViewById<TextView>(R.id.twoButton),
            findViewById<TextView>(R.id.threeButton),
            findViewById<TextView>(R.id.fourButton),
            findViewById<TextView>(R.id.fiveButton),
            findViewById<TextView>(R.id.sixButton),
            findViewById<TextView>(R.id.sevenButton),
            findViewById<TextView>(R.id.eightButton),
            findViewById<TextView>(R.id.nineButton)
        )

        // withIndex gives each listener its own i, which onNumberClick turns into digit i + 1.
        for ((i, button) in buttons.withIndex()) {
            button.setOnClickListener { view -> onNumberClick(i, view) }
        }
        findViewById<ConstraintLayout>(R.id.cl_notes).setOnClickListener { view -> onNotesClick(view) }
        findViewById<ConstraintLayout>(R.id.cl_eraser).setOnClickListener { view -> onEraserClick(view) }
        findViewById<ConstraintLayout>(R.id.cl_hints).setOnClickListener { view -> onHintClick(view) }
        findViewById<ConstraintLayout>(R.id.cl_undo).setOnClickListener { view -> onUndoClick(view) }
        findViewById<ImageView>(R.id.ivLeaveGame).setOnClickListener { view -> onLeaveClick(this@GamePlayActivity, view) }
        findViewById<ImageView>(R.id.iv_settings).setOnClickListener { view -> onSettingsClick(this@GamePlayActivity, view) }
        findViewById<ImageView>(R.id.iv_pausebtn).setOnClickListener { view -> onPauseClick(this@GamePlayActivity, view) }

        loadInterstitialAd()
        enableKeepScreenOn()

        // If popupView is visible at this point, the keep-screen-on flag just added is dropped
        // again.
        if (findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE)
            disableKeepScreenOn()

        // Starts the first rewarded load, so the hint and second-chance buttons usually find
        // adLoadState -1 or a loaded ad.
        loadRewardedAd(0)
    }

    /**
     * Logs the tap and opens the leave popup.
     */
    private fun onLeaveClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.findViewById<ImageView>(R.id.ivLeaveGame), activity, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("LeaveGameGamePlay", "LeaveGameGamePlay", "LeaveGameGamePlay", "LeaveGameGamePlay")
                activity.showLeavePopup()
            }
        })
    }

    /**
     * Logs the tap and opens the settings popup.
     */
    private fun onSettingsClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.findViewById<ImageView>(R.id.iv_settings), activity, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("SettingsPopUpGamePlay", "SettingsPopUpGamePlay", "SettingsPopUpGamePlay", "SettingsPopUpGamePlay")
                activity.showSettingsPopup()
            }
        })
    }

    /**
     * Logs the tap and opens the pause popup.
     */
    private fun onPauseClick(activity: GamePlayActivity, view: View) {
        ViewClickHelper.onViewClicked(activity.findViewById<ImageView>(R.id.iv_pausebtn), activity, object : Callback {
            override fun call(vararg params: Any?) {
                Analytics.logEvent("GamePauseGamePlay", "GamePauseGamePlay", "GamePauseGamePlay", "GamePauseGamePlay")
                activity.showPausePopup()
            }
        })
    }

    /**
     * Destroys the banner and any held native ad and drops the keep-screen-on flag before the base
     * teardown.
     */
    public override fun onDestroy() {
        findViewById<AdView>(R.id.ad_View).destroy()
        if (nativeAd != null) {
            nativeAd!!.destroy()
        }
        disableKeepScreenOn()
        super.onDestroy()
    }

    public override fun onPause() {
        findViewById<AdView>(R.id.ad_View).pause()
        // A game sent to the background is saved with its time for Resume; Quit and Back home finish
        // the screen first, and a won game saves nothing (saveProgress drops a completed game).
        // While a popup holds the timer (paused, or the leave popup is up), the time it stopped at
        // is saved.
        val stopped = paused || findViewById<FrameLayout>(R.id.popupView).findViewById<View>(R.id.clActionPopupRoot) != null
        if (!isFinishing) viewModel.sudokuGame.saveProgress(if (stopped) elapsedTime else getElapsedMillis())
        super.onPause()
    }

    /**
     * Refreshes the hint count, which may have changed while this screen was in the background.
     */
    public override fun onResume() {
        super.onResume()
        findViewById<AdView>(R.id.ad_View).resume()
        onRewardPointsAddedText()
    }

    /**
     * Loads a native ad into the leave layout. When the callback passes an ad, any ad held before
     * is destroyed and the new one is kept, so at most one is held; an empty call changes nothing.
     */
    fun showNativeAd() {
        NativeAdHelper.loadNativeAd(this, gameLeaveView.findViewById<NativeAdView>(R.id.nativeAdView), object : Callback {
            override fun call(vararg params: Any?) {
                if (params.isNotEmpty()) {
                    if(nativeAd != null){
                        nativeAd!!.destroy()
                    }
                    nativeAd = params[0] as NativeAd
                }
            }
        })
    }

    /**
     * Intent extra keys read in onCreate: a boolean that defaults to false for resume, and a long
     * date for a daily puzzle.
     */
    companion object {
        val EXTRA_RESUME_GAME: String = "EXTRA_RESUME_GAME"
        val EXTRA_DAILY_PUZZLE_DATE: String = "EXTRA_DAILY_PUZZLE_DATE"
    }
}
