/*
 * Gives game screens shared fields for ads, the theme and the leave view, plus helpers for the end
 * of a game: clearing the result container, scaling in the result icon and dropping the
 * keep-screen-on flag.
 */
package com.selrivio.puzzle.sudoku.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import app.popup.LogHelper
import com.selrivio.puzzle.sudoku.Theme
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.selrivio.puzzle.sudoku.R.id as ViewIds

abstract class BaseGamePlayActivity: BaseActivity() {

    val colorTheme = Theme.THEME_1
    var pendingBackAction: Int = -1

    var interstitialAd: InterstitialAd? = null
    var nativeAd: NativeAd? = null

    /**
     * Reading this before a subclass assigns it throws.
     */
    lateinit var gameLeaveView: View

    fun clearContainer() {
        findViewById<FrameLayout>(ViewIds.resultContainer).removeAllViews()
        findViewById<FrameLayout>(ViewIds.resultContainer).visibility = View.INVISIBLE
    }

    fun animateScaleIn(view: View, start: Int) {
        val animatorSet = AnimatorSet()
        // Width grows from start and height from zero to full size together over 200 ms; with
        // start 0 the view grows from a point.
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", start.toFloat(), 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f)

        animatorSet.playTogether(scaleXAnimator, scaleYAnimator)
        animatorSet.duration = 200
        animatorSet.start()
    }

    fun disableKeepScreenOn() {
        // Any exception here is logged and swallowed.
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            LogHelper.logError(GamePlayActivity::class.java.simpleName, e)
        }
    }

    fun scaleFinalView(resultView: View) {
        // Half a second after the call the icon is shown, then scaled in from nothing.
        resultView.postDelayed({
            resultView.findViewById<ImageView>(ViewIds.ivResultStatus).visibility = View.VISIBLE
            animateScaleIn(resultView.findViewById(ViewIds.ivResultStatus), 0)
        }, 500)
    }
}
