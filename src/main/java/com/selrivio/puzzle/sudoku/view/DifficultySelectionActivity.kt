/*
 * Lets the player pick one of four difficulty levels, shows each level's win count and best time,
 * and then opens GamePlayActivity. The current choice lives in selectedLevel, which onCreate seeds
 * from DifficultyLevel.selectedDifficultyLevel(). Every card tap and every onResume go through
 * updateLevelSelection, which hands the choice to DifficultyLevel.setDifficultyLevel, rewrites all
 * four stat rows and moves the tick and badge. A banner AdView is loaded once in onCreate and is
 * then paused, resumed and destroyed along with the activity.
 */
package com.selrivio.puzzle.sudoku.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads.NativeAdHelper
import app.analytics.Analytics
import app.popup.FontHelper
import app.popup.LogHelper
import app.popup.ViewClickHelper
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.model.Callback
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.google.android.gms.ads.AdView
import com.selrivio.puzzle.sudoku.R.id as ViewIds

class DifficultySelectionActivity : BaseActivity(), View.OnClickListener {

    /**
     * Starts as EASY, but onCreate overwrites it before anything reads it; after that only
     * updateLevelSelection writes it.
     */
    private var selectedLevel = DifficultyLevel.EASY

    //region lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Portrait is requested ahead of super.onCreate and the layout inflation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.difficulty_selection)

        Analytics.logScreen("DifficultySelection")

        // Banner loading is wrapped so any exception is only logged and the rest of the setup
        // still runs; the AdView is looked up again by id in onPause, onResume and onDestroy.
        try {
            val adContainer: AdView = findViewById(ViewIds.adView)
            NativeAdHelper.loadBanner(
                adContainer,
                DifficultySelectionActivity::class.java.simpleName
            )
        } catch (e: Exception) {
            LogHelper.logError(DifficultySelectionActivity::class.java.simpleName, e)
        }

        // Each card tap passes its fixed level to updateLevelSelection, and the View argument is
        // ignored; these lambdas handle the cards, while onClick handles only the Next button.
        findViewById<ConstraintLayout>(ViewIds.easyCard).setOnClickListener { onEasySelected(it) }
        findViewById<ConstraintLayout>(ViewIds.mediumCard).setOnClickListener { onMediumSelected(it) }
        findViewById<ConstraintLayout>(ViewIds.hardCard).setOnClickListener { onHardSelected(it) }
        findViewById<ConstraintLayout>(ViewIds.expertCard).setOnClickListener { onExpertSelected(it) }

        // Applies the app typeface to every label and value on the four cards; the Next button
        // uses applyTypeface rather than the TextView variant.
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_level_name), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_easy_mode), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_record_time), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_easy_win_count), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.record_time_counting), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.easy_Won_count), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_medium_mode), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_Medium_record_time), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_medium_record_time_counting), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_medium_win), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.medium_Won_count), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_hard_mode), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_hard_record_time), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_hard_record_time_counting), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_hard_win), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.hard_Won_count), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_expert_mode), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_expert_record_time), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_expert_record_time_counting), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_expert_win), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.expert_Won_count), this)
        FontHelper.applyTypeface(findViewById<Button>(ViewIds.btnOnDifficultyNext), this)

        // This must run after setContentView because updateLevelSelection writes into the views at
        // once; onResume repeats the call, so both run when the screen first opens.
        selectedLevel = DifficultyLevel.selectedDifficultyLevel()

        updateLevelSelection(selectedLevel)

        findViewById<Button>(ViewIds.btnOnDifficultyNext).setOnClickListener(this)
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy, paused before super.onPause, and resumed
        // after super.onResume.
        findViewById<AdView>(ViewIds.adView).destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads every win count and best time each time the screen comes back to the front, so
        // stored values that changed since the last visit are shown.
        updateLevelSelection(selectedLevel)
        findViewById<AdView>(ViewIds.adView).resume()
    }

    override fun onPause() {
        findViewById<AdView>(ViewIds.adView).pause()
        super.onPause()
    }
    //endregion

    private fun onEasySelected(view: View) {
        updateLevelSelection(DifficultyLevel.EASY)
    }

    private fun onMediumSelected(view: View) {
        updateLevelSelection(DifficultyLevel.MEDIUM)
    }

    private fun onHardSelected(view: View) {
        updateLevelSelection(DifficultyLevel.HARD)
    }

    private fun onExpertSelected(view: View) {
        updateLevelSelection(DifficultyLevel.EXPERT)
    }

    /**
     * Saves the level through DifficultyLevel.setDifficultyLevel, refreshes the stats of all four
     * cards whichever level changed, then redraws the selection marks.
     */
    private fun updateLevelSelection(selection: DifficultyLevel) {
        selectedLevel = selection
        DifficultyLevel.setDifficultyLevel(selectedLevel)

        val easyLevel = DifficultyLevel.EASY
        val hardLevel = DifficultyLevel.HARD
        val mediumLevel = DifficultyLevel.MEDIUM
        val expertLevel = DifficultyLevel.EXPERT

        findViewById<TextView>(ViewIds.easy_Won_count).text = easyLevel.winCount(easyLevel).toString()

        findViewById<TextView>(ViewIds.hard_Won_count).text = hardLevel.winCount(hardLevel).toString()

        findViewById<TextView>(ViewIds.medium_Won_count).text = mediumLevel.winCount(mediumLevel).toString()

        findViewById<TextView>(ViewIds.expert_Won_count).text = expertLevel.winCount(expertLevel).toString()

        // bestTime is divided by 1000, and the mm:ss formatting below treats the result as
        // seconds.
        val easyTime = easyLevel.bestTime(easyLevel) / 1000
        val mediumTime = mediumLevel.bestTime(mediumLevel) / 1000
        val hardTime = hardLevel.bestTime(hardLevel) / 1000
        val expertTime = expertLevel.bestTime(expertLevel) / 1000

        // Best times shown as mm:ss
        findViewById<TextView>(ViewIds.record_time_counting).text =
            "${if (easyTime < 60) "00" else if (easyTime / 60 > 9) easyTime / 60 else "0${easyTime / 60}"}:${if (easyTime % 60 > 9) easyTime % 60 else "0${easyTime % 60}"}"
        // Minutes read 00 under 60 seconds and otherwise get a leading zero below 10; seconds get
        // a leading zero below 10. For example, 45 gives 00:45, 125 gives 02:05, 754 gives 12:34,
        // and 6000 gives 100:00, because minutes are not capped at two digits.
        findViewById<TextView>(ViewIds.tv_hard_record_time_counting).text = "${if (hardTime < 60) "00" else if (hardTime / 60 > 9) hardTime / 60 else "0${hardTime / 60}"}:${if (hardTime % 60 > 9) hardTime % 60 else "0${hardTime % 60}"}"
        findViewById<TextView>(ViewIds.tv_expert_record_time_counting).text = "${if (expertTime < 60) "00" else if (expertTime / 60 > 9) expertTime / 60 else "0${expertTime / 60}"}:${if (expertTime % 60 > 9) expertTime % 60 else "0${expertTime % 60}"}"
        findViewById<TextView>(ViewIds.tv_medium_record_time_counting).text =
            "${if (mediumTime < 60) "00" else if (mediumTime / 60 > 9) mediumTime / 60 else "0${mediumTime / 60}"}:${if (mediumTime % 60 > 9) mediumTime % 60 else "0${mediumTime % 60}"}"

        // All ticks and badges are hidden first so that switching levels never leaves the previous
        // card marked; INVISIBLE hides them but keeps their layout space.
        findViewById<ImageView>(ViewIds.easyTick).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.mediumTick).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.hardTick).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.expertTick).visibility = View.INVISIBLE

        findViewById<ImageView>(ViewIds.easyBadge).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.mediumBadge).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.hardBadge).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.expertBadge).visibility = View.INVISIBLE

        // Shows only the chosen card's tick and badge; a level outside these four would leave
        // every mark hidden.
        if (selectedLevel == easyLevel) {
            findViewById<ImageView>(ViewIds.easyTick).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.easyBadge).visibility = View.VISIBLE
        } else if (selectedLevel == mediumLevel) {
            findViewById<ImageView>(ViewIds.mediumTick).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.mediumBadge).visibility = View.VISIBLE
        } else if (selectedLevel == hardLevel) {
            findViewById<ImageView>(ViewIds.hardTick).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.hardBadge).visibility = View.VISIBLE
        } else if (selectedLevel == expertLevel) {
            findViewById<ImageView>(ViewIds.expertTick).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.expertBadge).visibility = View.VISIBLE
        }
    }

    /**
     * Only the Next button is registered here; the press goes through
     * ViewClickHelper.onViewClicked, and the analytics event and the launch happen inside the
     * Callback passed to it.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnOnDifficultyNext -> {
                ViewClickHelper.onViewClicked(findViewById<Button>(ViewIds.btnOnDifficultyNext), this, object : Callback {
                    override fun call(vararg params: Any?) {
                        Analytics.logEvent(
                            "NextInDifficultySelection",
                            "DifficultySelectionScreen",
                            "NextInDifficultySelection",
                            "NextInDifficultySelection"
                        )
                        // The intent carries no extras, because each selection was already handed
                        // to DifficultyLevel.setDifficultyLevel. This activity is not finished, so
                        // Back returns here.
                        val intent = Intent(this@DifficultySelectionActivity, GamePlayActivity::class.java)
                        startActivity(intent)
                    }
                })
            }
        }
    }
}
