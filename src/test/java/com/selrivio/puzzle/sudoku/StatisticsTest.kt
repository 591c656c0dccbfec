/*
 * Checks how DifficultyLevel and DailyPuzzleManager count starts, wins, mistake-free wins, average
 * and best times, and how GameStatisticsActivity shows them per tab. record sets the current level
 * and then counts starts and wins on it, each win given as a time in milliseconds and a mistake
 * count. Puzzles are loaded before each test, so paused and random games can pick real puzzles.
 * Times appear on screen as MM:SS.
 */
package com.selrivio.puzzle.sudoku

import android.widget.Button
import android.widget.TextView
import app.dao.PreferencesDao
import app.dao.PuzzleDao
import app.puzzle.DailyPuzzleManager
import app.puzzle.RandomGame
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.*
import com.selrivio.puzzle.sudoku.model.PausedGame
import com.selrivio.puzzle.sudoku.view.DashboardActivity
import com.selrivio.puzzle.sudoku.view.GameStatisticsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    private val app get() = SelriVioApplication.instance

    @Before
    fun setUp() = TestSupport.loadPuzzles()

    private fun record(level: DifficultyLevel, starts: Int, vararg wins: Pair<Long, Int>) {
        DifficultyLevel.setDifficultyLevel(level)
        repeat(starts) { level.increaseGameStartCount() }
        wins.forEach { level.saveGameWonData(it.first, it.second) }
    }

    /**
     * Joins win count, mistake-free wins, average time and best time into one string, so a single
     * assert checks all four.
     */
    private fun stats(l: DifficultyLevel) = "${l.winCount(l)} ${l.winWithNoMistakeCount(l)} ${l.avgTime(l)} ${l.bestTime(l)}"

    @Test
    fun statisticsTabsShowEachModeAndBackOpensDashboard() {
        record(EASY, 1, 754000L to 1)
        record(MEDIUM, 3, 65000L to 0, 125000L to 2)
        record(HARD, 1)
        record(EXPERT, 2, 200000L to 0)
        repeat(4) { DailyPuzzleManager.incrementGameStartCount() }
        DailyPuzzleManager.recordWin(90000, 0)
        DailyPuzzleManager.recordWin(80000, 3)
        val a = Robolectric.buildActivity(GameStatisticsActivity::class.java).setup().get()
        val ids = listOf(R.id.tv_game_statistics_game_won, R.id.tv_game_statistics_game_total, R.id.tv_game_statistics_game_win_rate,
            R.id.tv_game_statistics_game_best, R.id.tv_game_statistics_game_avg, R.id.tv_game_statistics_game_win_no_mistakes,
            R.id.tv_game_statistics_game_win_with_mistakes_)
        fun shown(tab: Int?): String {
            if (tab != null) a.findViewById<TextView>(tab).performClick()
            // A field hidden on the current tab shows as a dash, so the string also checks which
            // rows each tab displays.
            return ids.map { a.findViewById<TextView>(it) }.joinToString(" ") { if (it.isShown) it.text else "-" }
        }
        // Easy: one start and one 754,000 ms win with one mistake give 100%, 12:34 for both best
        // and average, 0 mistake-free wins and 1 with mistakes.
        assertEquals("1 1 100% 12:34 12:34 0 1", shown(null))
        // Medium: wins of 65 s and 125 s over 3 starts give 66% (2/3 truncated), best 01:05 and an
        // average of 95 s, shown as 01:35.
        assertEquals("2 3 66% 01:05 01:35 1 1", shown(R.id.tv_medium_game_statistics))
        assertEquals("0 1 0% 00:00 00:00 0 0", shown(R.id.tv_hard_game_statistics))
        assertEquals("1 2 50% 03:20 03:20 1 0", shown(R.id.tv_expert_game_statistics))
        // The daily tab hides best and average; wins of 90 s and 80 s over 4 starts give 50%.
        assertEquals("2 4 50% - - 1 1", shown(R.id.tv_daily_puzzle_game_statistics))
        // The hidden fields still hold the daily values: best 80 s and average 85 s.
        assertEquals("01:20 01:25", listOf(R.id.tv_game_statistics_game_best, R.id.tv_game_statistics_game_avg)
            .joinToString(" ") { a.findViewById<TextView>(it).text })
        assertEquals("1 1 100% 12:34 12:34 0 1", shown(R.id.tv_easy_game_statistics))
        a.findViewById<Button>(R.id.btn_back).performClick()
        // Back starts DashboardActivity and finishes this activity.
        assertEquals(DashboardActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun levelWinRateLeavesOutItsPausedGameAndKeepsRunningAverageAndBestTime() {
        record(MEDIUM, 10, 300L to 0, 300L to 1, 300L to 0, 200L to 2)
        // Four wins totalling 1,100 ms average 275.
        assertEquals(275L, MEDIUM.avgTime(MEDIUM))
        MEDIUM.saveGameWonData(400, 0)
        // A fifth win of 400 makes the average 1,500 / 5 = 300 and keeps the best at 200; three of
        // the five wins had no mistakes.
        assertEquals("5 3 300 200", stats(MEDIUM))
        // 5 wins over 10 starts is 50%.
        assertEquals(50f, MEDIUM.winningPercentage(MEDIUM), 0.01f)
        val paused = { l: DifficultyLevel -> PausedGame(PuzzleDao.findPuzzleByLevel(l, 0)!!.id!!, ArrayList(), 0, 0, ArrayList()) }
        PreferencesDao.savePausedGame(app, paused(EASY))
        // A paused game of another level leaves the medium rate unchanged.
        assertEquals(50f, MEDIUM.winningPercentage(MEDIUM), 0.01f)
        PreferencesDao.savePausedGame(app, paused(MEDIUM))
        // A paused medium game is taken out of the starts, so the rate becomes 5 / 9 = 55.55%.
        assertEquals(55.55f, MEDIUM.winningPercentage(MEDIUM), 0.01f)
        // With no starts at all the rate is 0 rather than a division by zero.
        assertEquals(0f, HARD.winningPercentage(HARD), 0f)
    }

    @Test
    fun pausedRandomGameResumesWithItsStateAndRecordsUnderItsOwnLevel() {
        record(EASY, 2, 100000L to 0, 100000L to 0)
        DifficultyLevel.setDifficultyLevel(HARD)
        val g = RandomGame(false)
        // The first two empty cells get one wrong and one right entry; v % 9 + 1 always differs
        // from v for values 1 to 9 (9 becomes 1), so exactly one mistake is recorded.
        g.sudoku.getCells().filter { it.getValue() == 0 }.take(2).forEachIndexed { i, it ->
            g.selectCell(it.getRow(), it.getCol())
            g.inputNumber(g.sudoku.getSolutionValue(it.getRow(), it.getCol()).let { v -> if (i == 0) v % 9 + 1 else v })
        }
        g.saveProgress(30000)
        assertTrue(PreferencesDao.hasPausedGame(app))
        // Switching the current level to EASY shows that the resumed game keeps its own level.
        DifficultyLevel.setDifficultyLevel(EASY)
        val r = RandomGame(true)
        assertEquals(g.sudoku.getCells().map { it.getValue() }, r.sudoku.getCells().map { it.getValue() })
        // The resumed game restores one mistake, 30,000 ms, two moves and the Hard title; only the
        // HARD start was counted, and EASY stays at 2.
        assertEquals("1 30000 2 Hard 1 2", "${r.mistakeCount} ${r.getElapsedTime()} ${r.moveHistory.size} ${r.getTitle()} " +
            "${HARD.gameStartCount(HARD)} ${EASY.gameStartCount(EASY)}")
        r.sudoku.getCells().filter { !it.isCorrect() }.forEach {
            r.selectCell(it.getRow(), it.getCol())
            r.inputNumber(r.sudoku.getSolutionValue(it.getRow(), it.getCol()))
        }
        // Finishing twice must record only one win.
        r.finishGame(90000)
        r.finishGame(90000)
        assertFalse(PreferencesDao.hasPausedGame(app))
        // The single Hard win had a mistake, so mistake-free wins stay at 0; Easy keeps its
        // earlier numbers.
        assertEquals("1 0 90000 90000", stats(HARD))
        assertEquals("2 2 100000 100000", stats(EASY))
        // Saving the old game again creates a paused game, which starting a fresh RandomGame
        // discards.
        g.saveProgress(1000)
        RandomGame(false)
        assertFalse(PreferencesDao.hasPausedGame(app))
    }
}
