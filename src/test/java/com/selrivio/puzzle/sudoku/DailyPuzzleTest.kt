/*
 * Drives the daily challenge through its screens and also through DailyPuzzleManager, DailyGame
 * and DailyPuzzleDao directly. It covers the playable range, each day's puzzle, pausing, resuming
 * and winning, and the statistics these leave behind. The screen test moves between the calendar,
 * the game and the statistics screens as a user would. It rebuilds the calendar after each game so
 * its icons and buttons are read fresh from stored state.
 */
package com.selrivio.puzzle.sudoku

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.dao.DailyPuzzleDao
import app.dao.PuzzleDao
import app.puzzle.DailyGame
import app.puzzle.DailyPuzzleManager
import app.puzzle.SudokuGameBase
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.*
import com.selrivio.puzzle.sudoku.view.DailyPuzzleActivity
import com.selrivio.puzzle.sudoku.view.GamePlayActivity
import com.selrivio.puzzle.sudoku.view.GameStatisticsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import viewmodel.PlaySudokuViewModel
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DailyPuzzleTest {
    @Before
    fun setUp() = TestSupport.loadPuzzles()

    /**
     * clear() zeroes every field first, so the result is that day's midnight with no milliseconds,
     * which is the exact instant dayCell and the DAO comparisons match on. Months count from 0, so
     * 11 is the twelfth month.
     */
    private fun day(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m, d) }

    private fun calendar() = Robolectric.buildActivity(DailyPuzzleActivity::class.java).setup().get().also { TestSupport.idle() }

    private fun grids(v: View): List<GridView> =
        if (v is GridView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { grids(v.getChildAt(it)) } else emptyList()

    private fun dayCell(a: DailyPuzzleActivity, c: Calendar, tap: Boolean): Int {
        // Each month page has its own grid, and the grid for c's month is picked by the Date at
        // position 15, a slot in the middle of the grid.
        val g = grids(a.findViewById(R.id.calendarView)).first { (it.getItemAtPosition(15) as Date).month == c.get(Calendar.MONTH) }
        // The position is found by exact millisecond match. The view is the child at pos minus
        // firstVisiblePosition, because a GridView only has children for its visible items.
        val pos = (0 until g.count).first { (g.getItemAtPosition(it) as Date).time == c.timeInMillis }
        val v = g.getChildAt(pos - g.firstVisiblePosition)
        if (tap) g.performItemClick(v, pos, pos.toLong())
        // Returns the resource the day's icon was created from, or 0 when the day has no icon.
        return v.findViewById<ImageView>(com.applandeo.materialcalendarview.R.id.dayIcon).drawable?.let { shadowOf(it).createdFromResId } ?: 0
    }

    private fun play(a: DailyPuzzleActivity, button: Int): Pair<ActivityController<GamePlayActivity>, SudokuGameBase> {
        a.findViewById<Button>(button).performClick()
        val g = Robolectric.buildActivity(GamePlayActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        TestSupport.idle()
        return g to ViewModelProvider(g.get())[PlaySudokuViewModel::class.java].sudokuGame as SudokuGameBase
    }

    private fun values(g: SudokuGameBase) = g.sudoku.getCells().map { it.getValue() }

    private val digits = listOf(R.id.oneButton, R.id.twoButton, R.id.threeButton, R.id.fourButton, R.id.fiveButton,
        R.id.sixButton, R.id.sevenButton, R.id.eightButton, R.id.nineButton)

    /**
     * Enters the right digit into the first n empty cells through the screen's own cell selection
     * and digit buttons, where digits[d - 1] is the button for d. An n above the number of empty
     * cells simply fills them all.
     */
    private fun fill(p: Pair<ActivityController<GamePlayActivity>, SudokuGameBase>, n: Int) =
        p.second.sudoku.getCells().filter { it.getValue() == 0 }.take(n).forEach {
            p.first.get().onCellSelected(it.getRow(), it.getCol())
            p.first.get().findViewById<TextView>(digits[p.second.sudoku.getSolutionValue(it.getRow(), it.getCol()) - 1]).performClick()
        }

    @Test
    fun dailyChallengeNewGameResumeWinAndStats() {
        val dec30 = day(2022, 11, 30)
        var cal = calendar()
        dayCell(cal, dec30, true)
        val first = play(cal, R.id.btnNewGameDailyPuzzle)
        assertEquals(DailyPuzzleManager.getPuzzleForDate(dec30)!!.data, values(first.second))
        fill(first, 1)
        first.first.pause().stop()
        cal = calendar()
        // After one entry and a stop, the day shows the resume icon and offers Resume.
        assertEquals(R.drawable.resume_icon, dayCell(cal, dec30, true))
        assertEquals(View.VISIBLE, cal.findViewById<Button>(R.id.btnResumeGameDailyPuzzle).visibility)
        // Pressing New Game again on that day discards the progress, so the board is the stored
        // puzzle once more.
        val second = play(cal, R.id.btnNewGameDailyPuzzle)
        assertEquals(DailyPuzzleManager.getPuzzleForDate(dec30)!!.data, values(second.second))
        fill(second, 2)
        second.first.pause().stop()
        cal = calendar()
        dayCell(cal, dec30, true)
        val third = play(cal, R.id.btnResumeGameDailyPuzzle)
        // Resume brings back the board exactly as the second game left it.
        assertEquals(values(second.second), values(third.second))
        fill(third, 81)
        cal = calendar()
        assertEquals(R.drawable.star_icon, dayCell(cal, dec30, true))
        assertEquals(View.INVISIBLE, cal.findViewById<Button>(R.id.btnResumeGameDailyPuzzle).visibility)
        val stats = Robolectric.buildActivity(GameStatisticsActivity::class.java).setup().get()
        stats.findViewById<TextView>(R.id.tv_daily_puzzle_game_statistics).performClick()
        val shown = listOf(R.id.tv_game_statistics_game_won, R.id.tv_game_statistics_game_total, R.id.tv_game_statistics_game_win_rate)
            .map { stats.findViewById<TextView>(it) }.filter { it.isShown }.map { it.text.toString() }
        // Two new games were started and one was won, giving 1 of 2 and 50%; the resume did not
        // count as a start.
        assertEquals(listOf("1", "2", "50%"), shown)
    }

    @Test
    fun playableRangeAndEachDayItsOwnPuzzleByLevelAndPosition() {
        val late = day(2022, 11, 31).apply { set(Calendar.HOUR_OF_DAY, 23) }
        assertEquals(day(2021, 0, 1).timeInMillis, DailyPuzzleManager.firstDate.timeInMillis)
        assertEquals(day(2022, 11, 31).timeInMillis, DailyPuzzleManager.lastDate.timeInMillis)
        // The first and last days are both playable, even at 23:00 on the last day. 23:00 on the
        // day before the first and midnight after the last are outside the range and have no
        // puzzle.
        val edges = listOf(day(2021, 0, 1), late, day(2020, 11, 31).apply { set(Calendar.HOUR_OF_DAY, 23) }, day(2023, 0, 1))
        assertEquals(listOf(true, true, false, false), edges.map { DailyPuzzleManager.isPlayableOn(it) })
        assertNull(DailyPuzzleManager.getPuzzleForDate(edges[2]) ?: DailyPuzzleManager.getPuzzleForDate(edges[3]))
        val id = { c: Calendar -> DailyPuzzleManager.getPuzzleForDate(c)!!.id }
        // Each expected pair is a level and a position among that level's stored puzzles. The last
        // line then checks that every one of the 730 days back from the last day gets a different
        // puzzle.
        mapOf(late to (MEDIUM to 0), day(2022, 11, 30) to (EASY to 1), day(2022, 11, 28) to (EASY to 2),
            day(2022, 11, 22) to (EASY to 3), day(2022, 11, 26) to (HARD to 1), day(2022, 11, 4) to (EXPERT to 3),
            day(2022, 11, 7) to (MEDIUM to 12), day(2021, 0, 1) to (EASY to 219))
            .forEach { (c, at) -> assertEquals(PuzzleDao.findPuzzleByLevel(at.first, at.second)!!.id, id(c)) }
        assertEquals(730, (0 until 730).map { id(day(2022, 11, 31 - it)) }.toSet().size)
    }

    @Test
    fun dailyWinsKeepBestTimeApartFromRunningAverageAndRateLeavesOutPausedDays() {
        // The paused DailyGame below adds a fifth start. The rate uses starts minus paused days, 5
        // - 1 = 4, so 3 wins give 75.0.
        repeat(4) { DailyPuzzleManager.incrementGameStartCount() }
        DailyGame(day(2022, 5, 1), false).saveProgress(1000)
        DailyPuzzleManager.recordWin(100000, 0)
        DailyPuzzleManager.recordWin(50000, 2)
        DailyPuzzleManager.recordWin(120000, 0)
        // Best time is the quickest win, 50000. The average takes all three wins: (100000 + 50000
        // + 120000) / 3 = 90000. Two of the three wins had no mistakes.
        with(DailyPuzzleManager) { assertEquals("50000 90000 3 2 75.0", "$bestTimeMillis $avgTime $wonCount $winCountWithoutMistake $winPercentage") }
    }

    @Test
    fun pausedDailyGamesAreKeptPerDayAndWonDaysOnce() {
        val (d1, d2) = day(2022, 5, 15) to day(2022, 5, 16)
        val g = DailyGame(d1, false)
        g.sudoku.getCells().filter { it.getValue() == 0 }.take(2).forEachIndexed { i, it ->
            g.selectCell(it.getRow(), it.getCol())
            // The first cell gets a wrong digit: v % 9 + 1 always differs from v and stays within
            // 1 to 9, with 9 giving 1.
            g.inputNumber(g.sudoku.getSolutionValue(it.getRow(), it.getCol()).let { v -> if (i == 0) v % 9 + 1 else v })
        }
        g.saveProgress(42000)
        // A second save for the same day replaces the first, as the 43000 elapsed time after
        // resuming shows.
        g.saveProgress(43000)
        DailyGame(d2, false).saveProgress(1000)
        assertEquals(setOf(d1.timeInMillis, d2.timeInMillis), DailyPuzzleDao.getPausedDates().map { it.timeInMillis }.toSet())
        val r = DailyGame(d1, true)
        assertEquals(values(g), values(r))
        // The resumed game keeps its one mistake, the later elapsed time and both moves, and
        // resuming did not count as another start.
        assertEquals("1 43000 2 2", "${r.mistakeCount} ${r.getElapsedTime()} ${r.moveHistory.size} ${DailyPuzzleManager.gameStartCount}")
        r.sudoku.getCells().filter { !it.isCorrect() }.forEach {
            r.selectCell(it.getRow(), it.getCol())
            r.inputNumber(r.sudoku.getSolutionValue(it.getRow(), it.getCol()))
        }
        r.saveProgress(50000)
        assertEquals(1, DailyPuzzleDao.getPausedGameCount())
        // Finishing twice and then saving a won game again still leave one won date and, below, a
        // won count of 1.
        r.finishGame(50000)
        r.finishGame(50000)
        DailyPuzzleDao.saveWonGame(null, "again", d1)
        assertEquals(listOf(d1.timeInMillis), DailyPuzzleDao.getWonDates().map { it.timeInMillis })
        // A new game on d2 discards that day's paused progress, so no paused game is left and
        // starts reach 3.
        DailyGame(d2, false)
        assertEquals("0 3 1", "${DailyPuzzleDao.getPausedGameCount()} ${DailyPuzzleManager.gameStartCount} ${DailyPuzzleManager.wonCount}")
    }
}
