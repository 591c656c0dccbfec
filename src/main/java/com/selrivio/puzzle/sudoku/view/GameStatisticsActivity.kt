/*
 * Shows the player's saved puzzle statistics for the Easy, Medium, Hard and Expert levels and for
 * the daily puzzle, with one tab per mode. onCreate reads every count, time and rate from
 * DifficultyLevel and DailyPuzzleManager, turns millisecond times into mm:ss strings, fills the
 * shared value TextViews with Easy's numbers and then attaches a click listener to each tab. Each
 * tab listener rewrites the same value views with its own mode's numbers, gives its tab the
 * selected background and white text, and resets the other four tabs; the daily tab also hides the
 * details panel, which every other tab shows again. A banner AdView is loaded at start and follows
 * the activity through pause, resume and destroy, and the back button returns to
 * DashboardActivity.
 */
package com.selrivio.puzzle.sudoku.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads.NativeAdHelper
import app.analytics.Analytics
import com.selrivio.puzzle.sudoku.R.id as ViewIds
import app.popup.FontHelper
import app.popup.LogHelper
import app.puzzle.DailyPuzzleManager
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.google.android.gms.ads.AdView

/**
 * All view setup happens in onCreate; the lifecycle overrides only drive the banner AdView.
 */
class GameStatisticsActivity : BaseActivity() {

    /**
     * Wins minus flawless wins for each mode, for example 10 wins with 4 flawless gives 6. Set
     * once in onCreate and read later by the tab listeners, so a tab shows the value from when the
     * screen opened. Each stays 0 until onCreate runs.
     */
    private var easyWinsWithMistakes = 0
    private var mediumWinsWithMistakes = 0
    private var hardWinsWithMistakes = 0
    private var expertWinsWithMistakes = 0
    private var dailyWinsWithMistakes = 0

    /**
     * Whole-number win percentages, shown as "N%". The four level rates stay at this 0 unless that
     * level has at least one win; the daily rate is always overwritten in onCreate.
     */
    private var easyWinRate: Int = 0
    private var mediumWinRate: Int = 0
    private var hardWinRate: Int = 0
    private var expertWinRate: Int = 0
    private var dailyWinRate: Int = 0

    /**
     * Runs when the activity object is constructed, before onCreate and before any view exists.
     */
    init {
        DifficultyLevel.selectedDifficultyLevel()
    }

    /**
     * Builds the screen in one pass: ad, fonts, precomputed values, Easy's values as the default
     * view, then the listeners. Times, rates and mistake counts are computed once here. The tab
     * listeners re-read the raw win, start and flawless counts on each click but reuse these
     * precomputed values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Locks the screen to portrait; set before super.onCreate and before the layout is
        // inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, which find nothing until the layout is set.
        setContentView(R.layout.game_statistics)
        Analytics.logScreen("GameStatistics")

        // Any exception while loading the banner is caught and logged, so the statistics still
        // load without an ad.
        try {
            // The result type of findViewById is inferred from what loadBanner accepts; the
            // class's simple name is passed as a tag.
            NativeAdHelper.loadBanner(findViewById(ViewIds.adView_), GameStatisticsActivity::class.java.simpleName)
        } catch (e: Exception) {
            LogHelper.logError(GameStatisticsActivity::class.java.simpleName, e)
        }

        // Applies the app typeface from FontHelper to every header, tab, label and value TextView.
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_easy_game_statistics), this)

        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_medium_game_statistics), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_hard_game_statistics), this)

        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_expert_game_statistics), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics), this)

        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_won_tv), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate_tv_), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_won), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_Best_tv), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_avg_tv), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_best), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_avg), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_total_tv), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_total), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_lost_tv_), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_lost_), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_total_match), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes_tv_), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_tv_), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_games_time), this)
        FontHelper.applyTextViewTypeface(findViewById<TextView>(ViewIds.tv_games), this)

        // The back button goes through applyTypeface rather than applyTextViewTypeface.
        FontHelper.applyTypeface(findViewById<Button>(ViewIds.btn_back), this)

        // Times are stored in milliseconds and shown as mm:ss
        val easyBestTime = DifficultyLevel.EASY.bestTime(DifficultyLevel.EASY)
        // Minutes part: under 60 whole seconds gives "00", more than 9 minutes gives the bare
        // number, and anything else is padded with one "0". For example, 45000 ms gives "00",
        // 125000 ms (125 s, 2 min) gives "02", and 754000 ms (12 min) gives 12. Minutes are not
        // capped, so 6000000 ms shows 100. The type is Any because the branches mix String and
        // number; toString is applied later when joining.
        val easyBestMinutesFormatted: Any =
            if (easyBestTime / 1000 < 60) "00" else if (easyBestTime / 1000 / 60 > 9) easyBestTime / 1000 / 60 else "0" + easyBestTime / 1000 / 60
        // Seconds part: the remainder after whole minutes, padded to two digits when 9 or less.
        // 125000 ms leaves 5 and gives "05", so that time reads "02:05"; 754000 ms leaves 34, so
        // it reads "12:34"; 0 ms reads "00:00".
        val easyBestSecondsFormatted: Any =
            if (easyBestTime / 1000 % 60 > 9) easyBestTime / 1000 % 60 else "0" + easyBestTime / 1000 % 60

        // Each block below repeats the same minutes and seconds rules for one remaining best or
        // average time. Expert is computed before Hard, but order does not matter because each
        // block reads only its own value.
        val mediumBestTime = DifficultyLevel.MEDIUM.bestTime(DifficultyLevel.MEDIUM)
        val mediumBestMinutesFormatted: Any =
            if (mediumBestTime / 1000 < 60) "00" else if (mediumBestTime / 1000 / 60 > 9) mediumBestTime / 1000 / 60 else "0" + mediumBestTime / 1000 / 60
        val mediumBestSecondsFormatted: Any =
            if (mediumBestTime / 1000 % 60 > 9) mediumBestTime / 1000 % 60 else "0" + mediumBestTime / 1000 % 60

        val expertBestTime = DifficultyLevel.EXPERT.bestTime(DifficultyLevel.EXPERT)
        val expertBestMinutesFormatted: Any =
            if (expertBestTime / 1000 < 60) "00" else if (expertBestTime / 1000 / 60 > 9) expertBestTime / 1000 / 60 else "0" + expertBestTime / 1000 / 60
        val expertBestSecondsFormatted: Any =
            if (expertBestTime / 1000 % 60 > 9) expertBestTime / 1000 % 60 else "0" + expertBestTime / 1000 % 60

        val hardBestTime = DifficultyLevel.HARD.bestTime(DifficultyLevel.HARD)
        val hardBestMinutesFormatted: Any =
            if (hardBestTime / 1000 < 60) "00" else if (hardBestTime / 1000 / 60 > 9) hardBestTime / 1000 / 60 else "0" + hardBestTime / 1000 / 60
        val hardBestSecondsFormatted: Any =
            if (hardBestTime / 1000 % 60 > 9) hardBestTime / 1000 % 60 else "0" + hardBestTime / 1000 % 60

        // Average times come from avgTime on the same DifficultyLevel constants and are formatted
        // the same way as the best times.
        val easyAvgTime = DifficultyLevel.EASY.avgTime(DifficultyLevel.EASY)
        val easyAvgMinutesFormatted: Any =
            if (easyAvgTime / 1000 < 60) "00" else if (easyAvgTime / 1000 / 60 > 9) easyAvgTime / 1000 / 60 else "0" + easyAvgTime / 1000 / 60
        val easyAvgSecondsFormatted: Any =
            if (easyAvgTime / 1000 % 60 > 9) easyAvgTime / 1000 % 60 else "0" + easyAvgTime / 1000 % 60

        val mediumAvgTime = DifficultyLevel.MEDIUM.avgTime(DifficultyLevel.MEDIUM)
        val mediumAvgMinutesFormatted: Any =
            if (mediumAvgTime / 1000 < 60) "00" else if (mediumAvgTime / 1000 / 60 > 9) mediumAvgTime / 1000 / 60 else "0" + mediumAvgTime / 1000 / 60
        val mediumAvgSecondsFormatted: Any =
            if (mediumAvgTime / 1000 % 60 > 9) mediumAvgTime / 1000 % 60 else "0" + mediumAvgTime / 1000 % 60

        val expertAvgTime = DifficultyLevel.EXPERT.avgTime(DifficultyLevel.EXPERT)
        val expertAvgMinutesFormatted: Any =
            if (expertAvgTime / 1000 < 60) "00" else if (expertAvgTime / 1000 / 60 > 9) expertAvgTime / 1000 / 60 else "0" + expertAvgTime / 1000 / 60
        val expertAvgSecondsFormatted: Any =
            if (expertAvgTime / 1000 % 60 > 9) expertAvgTime / 1000 % 60 else "0" + expertAvgTime / 1000 % 60

        val hardAvgTime = DifficultyLevel.HARD.avgTime(DifficultyLevel.HARD)
        val hardAvgMinutesFormatted: Any =
            if (hardAvgTime / 1000 < 60) "00" else if (hardAvgTime / 1000 / 60 > 9) hardAvgTime / 1000 / 60 else "0" + hardAvgTime / 1000 / 60
        val hardAvgSecondsFormatted: Any =
            if (hardAvgTime / 1000 % 60 > 9) hardAvgTime / 1000 % 60 else "0" + hardAvgTime / 1000 % 60

        // The daily puzzle's times are read from DailyPuzzleManager properties instead of
        // DifficultyLevel methods; the formatting is the same.
        val dailyBestTime = DailyPuzzleManager.bestTimeMillis
        val dailyBestMinutesFormatted: Any =
            if (dailyBestTime / 1000 < 60) "00" else if (dailyBestTime / 1000 / 60 > 9) dailyBestTime / 1000 / 60 else "0" + dailyBestTime / 1000 / 60
        val dailyBestSecondsFormatted: Any =
            if (dailyBestTime / 1000 % 60 > 9) dailyBestTime / 1000 % 60 else "0" + dailyBestTime / 1000 % 60

        val dailyAvgTime = DailyPuzzleManager.avgTime
        val dailyAvgMinutesFormatted: Any =
            if (dailyAvgTime / 1000 < 60) "00" else if (dailyAvgTime / 1000 / 60 > 9) dailyAvgTime / 1000 / 60 else "0" + dailyAvgTime / 1000 / 60
        val dailyAvgSecondsFormatted: Any =
            if (dailyAvgTime / 1000 % 60 > 9) dailyAvgTime / 1000 % 60 else "0" + dailyAvgTime / 1000 % 60

        // A level's rate is only read once it has at least one win; with no wins the field keeps 0
        // and the tab shows "0%".
        if (DifficultyLevel.EASY.winCount(DifficultyLevel.EASY) >= 1) {
            // If winningPercentage returns a fraction, toInt drops it without rounding, so 66.7
            // becomes 66.
            easyWinRate = DifficultyLevel.EASY.winningPercentage(DifficultyLevel.EASY).toInt()
        }
        if (DifficultyLevel.MEDIUM.winCount(DifficultyLevel.MEDIUM) >= 1) {
            mediumWinRate = DifficultyLevel.MEDIUM.winningPercentage(DifficultyLevel.MEDIUM).toInt()
        }
        if (DifficultyLevel.EXPERT.winCount(DifficultyLevel.EXPERT) >= 1) {
            expertWinRate = DifficultyLevel.EXPERT.winningPercentage(DifficultyLevel.EXPERT).toInt()
        }
        if (DifficultyLevel.HARD.winCount(DifficultyLevel.HARD) >= 1) {
            hardWinRate = DifficultyLevel.HARD.winningPercentage(DifficultyLevel.HARD).toInt()
        }

        // The daily rate has no win-count guard; it is taken as DailyPuzzleManager reports it,
        // truncated the same way.
        dailyWinRate = DailyPuzzleManager.winPercentage.toInt()

        // Derived rather than stored: total wins minus wins with no mistakes, for example 7 Easy
        // wins with 3 flawless gives 4.
        easyWinsWithMistakes =
            DifficultyLevel.EASY.winCount(DifficultyLevel.EASY) - DifficultyLevel.EASY.winWithNoMistakeCount(
                DifficultyLevel.EASY
            )
        mediumWinsWithMistakes =
            DifficultyLevel.MEDIUM.winCount(DifficultyLevel.MEDIUM) - DifficultyLevel.MEDIUM.winWithNoMistakeCount(
                DifficultyLevel.MEDIUM
            )
        hardWinsWithMistakes =
            DifficultyLevel.HARD.winCount(DifficultyLevel.HARD) - DifficultyLevel.HARD.winWithNoMistakeCount(
                DifficultyLevel.HARD
            )
        expertWinsWithMistakes =
            DifficultyLevel.EXPERT.winCount(DifficultyLevel.EXPERT) - DifficultyLevel.EXPERT.winWithNoMistakeCount(
                DifficultyLevel.EXPERT
            )
        // The daily count uses wonCount and winCountWithoutMistake from DailyPuzzleManager in the
        // same way.
        dailyWinsWithMistakes =
            DailyPuzzleManager.wonCount - DailyPuzzleManager.winCountWithoutMistake

        // The details panel starts visible because Easy is the default mode; only the daily tab
        // hides it.
        findViewById<ConstraintLayout>(ViewIds.cl_game_statistics_details)
            .visibility = ConstraintLayout.VISIBLE
        // Easy's values fill the shared views on open, matching what the Easy tab listener writes.
        // The total shown is gameStartCount, the number of games started.
        findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate).text = "$easyWinRate%"
        findViewById<TextView>(ViewIds.tv_game_statistics_game_won).text =
            DifficultyLevel.EASY.winCount(DifficultyLevel.EASY).toString()
        findViewById<TextView>(ViewIds.tv_game_statistics_game_total).text =
            DifficultyLevel.EASY.gameStartCount(DifficultyLevel.EASY).toString()
        findViewById<TextView>(ViewIds.tv_game_statistics_game_best).text =
            easyBestMinutesFormatted.toString() + ":" + easyBestSecondsFormatted.toString()
        findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes).text =
             DifficultyLevel.EASY.winWithNoMistakeCount(DifficultyLevel.EASY).toString()
        findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_).text =
            easyWinsWithMistakes.toString()
        findViewById<TextView>(ViewIds.tv_game_statistics_game_avg).text =
            easyAvgMinutesFormatted.toString() + ":" + easyAvgSecondsFormatted.toString()

        // Easy tab: logs the tap, writes Easy's values into the shared views and restyles all five
        // tabs so only Easy looks selected.
        findViewById<TextView>(ViewIds.tv_easy_game_statistics).setOnClickListener {
            Analytics.logEvent(
                "Easy_in_GameStatistics",
                "Easy_in_GameStatistics",
                "Easy_in_GameStatistics",
                "Easy_in_GameStatistics"
            )
            // The selected background marks the active tab; the other four get the plain
            // background below.
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).background =
                resources.getDrawable(R.drawable.selected_game_mode_statistics)
            // Counts are read again from DifficultyLevel on each click, while the times, rate and
            // mistake count come from the values computed when the screen opened.
            findViewById<TextView>(ViewIds.tv_game_statistics_game_won).text =
                DifficultyLevel.EASY.winCount(DifficultyLevel.EASY).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_total).text =
                DifficultyLevel.EASY.gameStartCount(DifficultyLevel.EASY).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_best).text =
                easyBestMinutesFormatted.toString() + ":" + easyBestSecondsFormatted.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes).text =
                DifficultyLevel.EASY.winWithNoMistakeCount(DifficultyLevel.EASY).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_).text =
                easyWinsWithMistakes.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate).text = "$easyWinRate%"
            findViewById<TextView>(ViewIds.tv_game_statistics_game_avg).text =
                easyAvgMinutesFormatted.toString() + ":" + easyAvgSecondsFormatted.toString()
            // Resets the other four tabs so that only one tab shows the selected background at a
            // time.
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            // Shows the panel again, because the daily tab sets it to GONE.
            findViewById<ConstraintLayout>(ViewIds.cl_game_statistics_details)
                .visibility = ConstraintLayout.VISIBLE

            // White text goes with the selected background; the others return to
            // game_mode_tv_color.
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.white)
            )
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
        }

        // Medium tab: the same steps as the Easy tab, using Medium's counts and precomputed
        // values.
        findViewById<TextView>(ViewIds.tv_medium_game_statistics).setOnClickListener {
            Analytics.logEvent(
                "Medium_in_GameStatistics",
                "Medium_in_GameStatistics",
                "Medium_in_GameStatistics",
                "Medium_in_GameStatistics"
            )
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).background =
                resources.getDrawable(R.drawable.selected_game_mode_statistics)
            findViewById<TextView>(ViewIds.tv_game_statistics_game_won).text =
                DifficultyLevel.MEDIUM.winCount(DifficultyLevel.MEDIUM).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_total).text =
                DifficultyLevel.MEDIUM.gameStartCount(DifficultyLevel.MEDIUM).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes).text =
                DifficultyLevel.MEDIUM.winWithNoMistakeCount(DifficultyLevel.MEDIUM).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate).text = "$mediumWinRate%"
            findViewById<TextView>(ViewIds.tv_game_statistics_game_avg).text =
                mediumAvgMinutesFormatted.toString() + ":" + mediumAvgSecondsFormatted.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_best).text =
                mediumBestMinutesFormatted.toString() + ":" + mediumBestSecondsFormatted.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_).text =
                mediumWinsWithMistakes.toString()
            // Clears the highlight from every tab except Medium.
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            // Shows the details panel again in case the daily tab hid it.
            findViewById<ConstraintLayout>(ViewIds.cl_game_statistics_details)
                .visibility = ConstraintLayout.VISIBLE
            // Medium gets white text; the other four tabs get the unselected text colour.
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).setTextColor(
                resources.getColor(R.color.white)
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
        }

        // Hard tab: the same steps with Hard's counts and precomputed values; Easy's text colour
        // is set both here and in the colour block below.
        findViewById<TextView>(ViewIds.tv_hard_game_statistics).setOnClickListener {
            Analytics.logEvent(
                "Hard_in_GameStatistics",
                "Hard_in_GameStatistics",
                "Hard_in_GameStatistics",
                "Hard_in_GameStatistics"
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            // Hard gets the selected background before its values are written.
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).background =
                resources.getDrawable(R.drawable.selected_game_mode_statistics)
            findViewById<TextView>(ViewIds.tv_game_statistics_game_won).text =
                DifficultyLevel.HARD.winCount(DifficultyLevel.HARD).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_total).text =
                DifficultyLevel.HARD.gameStartCount(DifficultyLevel.HARD).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate).text = "$hardWinRate%"
            findViewById<TextView>(ViewIds.tv_game_statistics_game_avg).text =
                hardAvgMinutesFormatted.toString() + ":" + hardAvgSecondsFormatted.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes).text =
                DifficultyLevel.HARD.winWithNoMistakeCount(DifficultyLevel.HARD).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_).text =
                hardWinsWithMistakes.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_best).text =
                hardBestMinutesFormatted.toString() + ":" + hardBestSecondsFormatted.toString()

            // Clears the highlight from every tab except Hard.
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            // Shows the details panel again in case the daily tab hid it.
            findViewById<ConstraintLayout>(ViewIds.cl_game_statistics_details)
                .visibility = ConstraintLayout.VISIBLE

            // Hard gets white text; the other four tabs get the unselected text colour.
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).setTextColor(
                resources.getColor(R.color.white)
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
        }

        // Expert tab: the same steps with Expert's counts and precomputed values.
        findViewById<TextView>(ViewIds.tv_expert_game_statistics).setOnClickListener {
            Analytics.logEvent(
                "Expert_in_GameStatistics",
                "Expert_in_GameStatistics",
                "Expert_in_GameStatistics",
                "Expert_in_GameStatistics"
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            // Expert gets the selected background before its values are written.
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).background =
                resources.getDrawable(R.drawable.selected_game_mode_statistics)
            findViewById<TextView>(ViewIds.tv_game_statistics_game_won).text =
                DifficultyLevel.EXPERT.winCount(DifficultyLevel.EXPERT).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_total).text =
                DifficultyLevel.EXPERT.gameStartCount(DifficultyLevel.EXPERT).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_).text =
                expertWinsWithMistakes.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes).text =
                DifficultyLevel.EXPERT.winWithNoMistakeCount(DifficultyLevel.EXPERT).toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate).text = "$expertWinRate%"
            findViewById<TextView>(ViewIds.tv_game_statistics_game_avg).text =
                expertAvgMinutesFormatted.toString() + ":" + expertAvgSecondsFormatted.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_best).text =
                expertBestMinutesFormatted.toString() + ":" + expertBestSecondsFormatted.toString()

            // Clears the highlight from every tab except Expert.
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            // Shows the details panel again in case the daily tab hid it.
            findViewById<ConstraintLayout>(ViewIds.cl_game_statistics_details)
                .visibility = ConstraintLayout.VISIBLE

            // Expert gets white text; the other four tabs get the unselected text colour.
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).setTextColor(
                resources.getColor(R.color.white)
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
        }

        // Daily tab: fills the same value views from DailyPuzzleManager, highlights itself and
        // hides the details panel.
        findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).setOnClickListener {
            Analytics.logEvent(
                "DailyPuzzle_in_GameStatistics",
                "DailyPuzzle_in_GameStatistics",
                "DailyPuzzle_in_GameStatistics",
                "DailyPuzzle_in_GameStatistics"
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).background =
                resources.getDrawable(R.drawable.selected_game_mode_statistics)
            // Start, win and flawless counts are read from DailyPuzzleManager on each click; the
            // mistake count, rate and times were computed in onCreate.
            findViewById<TextView>(ViewIds.tv_game_statistics_game_total).text =
                DailyPuzzleManager.gameStartCount.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_won).text =
                DailyPuzzleManager.wonCount.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_no_mistakes).text =
                DailyPuzzleManager.winCountWithoutMistake.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_with_mistakes_).text =
                dailyWinsWithMistakes.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_win_rate).text = "$dailyWinRate%"
            findViewById<TextView>(ViewIds.tv_game_statistics_game_best).text =
                dailyBestMinutesFormatted.toString() + ":" + dailyBestSecondsFormatted.toString()
            findViewById<TextView>(ViewIds.tv_game_statistics_game_avg).text =
                dailyAvgMinutesFormatted.toString() + ":" + dailyAvgSecondsFormatted.toString()

            // Clears the highlight from the four level tabs.
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).background =
                resources.getDrawable(R.drawable.game_statistics_game_mode_bg)
            // GONE hides the panel and frees its layout space; the other four tab listeners set it
            // VISIBLE again, so any change to this panel must keep all five listeners in step.
            findViewById<ConstraintLayout>(ViewIds.cl_game_statistics_details)
                .visibility = ConstraintLayout.GONE

            // The daily tab gets white text; the four level tabs get the unselected text colour.
            findViewById<TextView>(ViewIds.tv_daily_puzzle_game_statistics).setTextColor(
                resources.getColor(R.color.white)
            )
            findViewById<TextView>(ViewIds.tv_easy_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_expert_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_medium_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
            findViewById<TextView>(ViewIds.tv_hard_game_statistics).setTextColor(
                resources.getColor(R.color.game_mode_tv_color)
            )
        }

        // Back opens DashboardActivity and then closes this screen.
        findViewById<Button>(ViewIds.btn_back).setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
            // Removes this activity so it is not left beneath the new Dashboard.
            finish()
        }

    }

    /**
     * Destroys the banner before the activity is torn down by super.onDestroy.
     */
    override fun onDestroy() {
        findViewById<AdView>(ViewIds.adView_).destroy()
        super.onDestroy()
    }

    /**
     * Pauses the banner first, then lets the activity pause.
     */
    override fun onPause() {
        findViewById<AdView>(ViewIds.adView_).pause()
        super.onPause()
    }

    /**
     * The activity resumes first, then the banner resumes, the reverse of the order in onPause.
     */
    override fun onResume() {
        super.onResume()
        findViewById<AdView>(ViewIds.adView_).resume()
    }
}
