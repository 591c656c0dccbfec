/*
 * Plays games through GamePlayActivity's real screen on a fixed 411 x 891 dp xhdpi display. Taps
 * reach the BoardView as touch events at computed cell centres, and digits are entered with the
 * number buttons. Results are read back from the ViewModel's board, from text drawn on a Canvas
 * and from which views are visible. Each test builds its activity with play. Time passed with
 * TestSupport.idle shows on the chronometer, which the 65 s and 00:02 checks rely on.
 */
package com.selrivio.puzzle.sudoku

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.dao.PreferencesDao
import app.puzzle.Cell
import app.sound.FeedbackType
import app.sound.Toggle
import app.storage.UserHelper
import com.google.android.gms.ads.rewarded.RewardedAd
import com.selrivio.puzzle.sudoku.board.BoardView
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.*
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.Companion.setDifficultyLevel
import com.selrivio.puzzle.sudoku.view.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import viewmodel.PlaySudokuViewModel

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GamePlayTest {
    private lateinit var ctl: ActivityController<GamePlayActivity>
    private val act get() = ctl.get()
    /**
     * The game is read from the activity's ViewModel on each access, so after play builds a new
     * activity it is that activity's game.
     */
    private val game get() = ViewModelProviders.of(act).get(PlaySudokuViewModel::class.java).sudokuGame
    private val board get() = game.getBoardLiveData().value!!
    private val view get() = act.findViewById<BoardView>(R.id.sudokuBoardView)
    private val digits = listOf(R.id.oneButton, R.id.twoButton, R.id.threeButton, R.id.fourButton, R.id.fiveButton,
        R.id.sixButton, R.id.sevenButton, R.id.eightButton, R.id.nineButton)

    @Before
    fun setUp() = TestSupport.loadPuzzles()

    private fun play(intent: Intent? = null) {
        ctl = Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup()
        act.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE) // legacy graphics leave the window GONE: the timer would not tick
        TestSupport.idle()
    }

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    private fun click(id: Int, a: Activity = act) = a.findViewById<View>(id).performClick().also { TestSupport.idle(300) }
    private fun text(id: Int, a: Activity = act) = a.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int, a: Activity = act) = a.findViewById<View>(id)?.visibility == View.VISIBLE
    private fun started(a: Activity = act) = shadowOf(a).nextStartedActivity.component!!.className
    /**
     * Open cells are editable and empty. The list is rebuilt on each call, so it shrinks as cells
     * are filled.
     */
    private fun open() = board.getCells().filter { it.isEditable() && it.getValue() == 0 }
    private fun sol(c: Cell) = board.getSolutionValue(c.getRow(), c.getCol())
    /**
     * Always gives a wrong digit within 1 to 9: 4 gives 5, and 9 wraps to 1.
     */
    private fun wrong(c: Cell) = sol(c) % 9 + 1
    /**
     * Gives the pixel position of grid line i: the board offset plus i ninths of the width between
     * the two offsets. With a 10 px offset on a 910 px view, at(1) = 10 + 890 / 9 ≈ 108.9 and
     * at(9) = 900.
     */
    private fun at(i: Int) = act.resources.getDimension(R.dimen.board_offset).let { it + i * (view.width - 2 * it) / 9 }

    private fun tap(c: Cell) {
        drawnRed(c) // onDraw sizes the cells
        // The touch lands at the centre of the cell bounded by lines col and col + 1, and row and
        // row + 1.
        val x = (at(c.getCol()) + at(c.getCol() + 1)) / 2
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, (at(c.getRow()) + at(c.getRow() + 1)) / 2, 0))
    }

    private fun enter(c: Cell, d: Int) = tap(c).also { act.findViewById<View>(digits[d - 1]).performClick() }
    private fun drawn() = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
    /**
     * True when any text in a fresh drawing is painted red with its anchor inside c's cell, which
     * is how a wrong digit shows.
     */
    private fun drawnRed(c: Cell) = drawn().let { cv ->
        (0 until shadowOf(cv).textHistoryCount).map { shadowOf(cv).getDrawnTextEvent(it) }.any { it.paint.color == Color.RED &&
            it.x in at(c.getCol())..at(c.getCol() + 1) && it.y in at(c.getRow())..at(c.getRow() + 1) }
    }

    @Test
    fun newGameTabShowsLevelStatsKeepsChoiceAndPlaysIt() {
        setDifficultyLevel(HARD)
        // 754900 ms shows as 12:34 on the card: 754 s is 12 min 34 s, and the leftover 900 ms is
        // dropped.
        HARD.saveGameWonData(754_900, 0)
        val dash = dashboard()
        click(R.id.tvTab1, dash)
        var sel = Robolectric.buildActivity(DifficultySelectionActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        assertEquals(listOf("1", "12:34", "0", "00:00"), listOf(R.id.hard_Won_count, R.id.tv_hard_record_time_counting,
            R.id.easy_Won_count, R.id.record_time_counting).map { text(it, sel) })
        assertTrue(shown(R.id.hardTick, sel))
        click(R.id.mediumCard, sel)
        // A new selection screen shows the medium tick alone, so the choice was kept.
        sel = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        assertTrue(shown(R.id.mediumTick, sel) && !shown(R.id.hardTick, sel))
        sel.findViewById<View>(R.id.btnOnDifficultyNext).run { performClick(); performClick() } // a double tap
        play(shadowOf(sel).nextStartedActivity)
        assertNull(shadowOf(sel).nextStartedActivity)
        assertEquals(MEDIUM.levelName(), text(R.id.tvDifficultyLevel))
        assertEquals(1, MEDIUM.gameStartCount(MEDIUM))
    }

    @Test
    fun playOnTheBoard() {
        play()
        // a and b are two open cells in the same box, so a right value in a can clear a note in b.
        val a = open().first { x -> open().any { it !== x && it.getBox() == x.getBox() } }
        val b = open().first { it !== a && it.getBox() == a.getBox() }
        tap(a)
        tap(board.getCells().first { !it.isEditable() })
        assertEquals(a.getRow() to a.getCol(), game.getSelectionData().value)
        click(R.id.cl_notes)
        assertTrue(shown(R.id.tvNotesOn))
        // In notes mode, sol(a) goes into b as a note, not as a value.
        enter(b, sol(a))
        assertEquals(setOf(sol(a)), b.getNotes())
        click(R.id.cl_notes)
        enter(a, wrong(a))
        assertEquals(wrong(a), a.getValue())
        // The wrong value stays in the cell, is drawn red, and lights only the first mistake mark.
        assertTrue(shown(R.id.ivMistakeOne) && !shown(R.id.ivMistakeTwo) && drawnRed(a))
        enter(a, sol(a))
        // The right value stops a's digit being drawn red and removes that digit from b's notes,
        // since b shares a's box.
        assertTrue(!drawnRed(a) && b.getNotes().isEmpty())
        click(R.id.cl_eraser)
        assertEquals(0, a.getValue())
        val c = open().first { it.getBox() != a.getBox() }
        enter(c, wrong(c))
        enter(c, sol(c))
        // Undo steps back one entry at a time: first to the wrong digit, then to empty.
        click(R.id.cl_undo)
        assertEquals(wrong(c), c.getValue())
        click(R.id.cl_undo)
        assertEquals(0, c.getValue())
        // With no hint points, a hint opens the rewards popup instead of filling a cell.
        click(R.id.cl_hints)
        assertNotNull(act.findViewById<View>(R.id.clGamePlayRewardsRoot))
        click(R.id.ivRewardsClose)
        UserHelper.addHintPoints(act, 1)
        tap(c)
        click(R.id.cl_hints)
        // With one point, the hint fills c with its answer and spends the point, so the counter
        // shows 0.
        assertEquals(listOf(sol(c), 0, 0), listOf(c.getValue(), UserHelper.getHintPoints(act), text(R.id.tvHintCount).toInt()))
        val d = sol(open().first())
        assertTrue(shown(digits[d - 1]))
        open().filter { sol(it) == d }.forEach { enter(it, d) }
        // Once every cell that needs d holds it, d's button is hidden.
        assertFalse(shown(digits[d - 1]))
        TestSupport.idle(65_000)
        val secs = text(R.id.chronometer).split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // The chronometer shows at least the 65 s idled, and no more than the activity's own
        // elapsed time.
        assertTrue(secs >= 65 && secs <= act.getElapsedMillis() / 1000)
        val cv = drawn()
        assertTrue((0 until shadowOf(cv).linePaintHistoryCount).map { shadowOf(cv).getDrawnLine(it) }
            .all { maxOf(it.stopX, it.stopY) <= at(9) + 0.01f }) // the grid ends at its last cell
        // Given exactly 400 px of width and at most 900 px of height, the board measures itself as
        // a 400 x 400 square.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST))
        assertEquals(400 to 400, view.measuredWidth to view.measuredHeight)
    }

    @Test
    fun thirdMistakeOffersSecondChance() {
        play()
        ctl.pause().stop().restart().resume() // saved in the background
        val a = open().first()
        // Three wrong entries into the same cell mark the third mistake and bring up the
        // second-chance popup.
        repeat(3) { enter(a, wrong(a)) }
        TestSupport.idle()
        assertTrue(shown(R.id.ivMistakeThree) && shown(R.id.clSecondChancePopupRoot))
        click(R.id.tv_watch_video)
        // With no rewarded ad loaded, watching shows the no-ads toast.
        assertEquals("No Ads Available right now.", ShadowToast.getTextOfLatestToast())
        click(R.id.tv_back_to_home)
        assertEquals(DashboardActivity::class.java.name, started())
        assertTrue(act.isFinishing)
        ctl.pause().stop()
        // The lost game is not kept, so the dashboard's continue tab is hidden.
        assertFalse(shown(R.id.tvTab2, dashboard()))
    }

    @Test // Watch pressed while the ad still loads; the ad gives the second chance, not hints
    fun secondChanceAdArrivingBehindTheLoader() {
        play()
        val (a, b) = open()
        repeat(2) { enter(a, wrong(a)) }
        UserHelper.addHintPoints(act, 1)
        // testAd is set so that the request started by spending the last point has an ad to
        // return.
        RewardedAd.testAd = RewardedAd()
        act.findViewById<View>(R.id.cl_hints).performClick() // the last point spent: an ad is requested
        enter(b, wrong(b))
        act.findViewById<View>(R.id.tv_watch_video).performClick()
        TestSupport.idle(300)
        assertEquals(0, UserHelper.getHintPoints(act))
        // The reward went to the second chance: hint points stay at 0 and the third mistake mark
        // is empty again.
        assertTrue(shown(R.id.ivMistakeThreeEmpty) && !shown(R.id.ivMistakeThree))
    }

    @Test
    fun winShowsResultAndRecordsStats() {
        play()
        val cells = open()
        // The first open cell is entered wrong here and then right in the loop, so the game ends
        // with one mistake.
        enter(cells[0], wrong(cells[0]))
        cells.dropLast(1).forEach { enter(it, sol(it)) }
        TestSupport.idle(65_000)
        enter(cells.last(), sol(cells.last()))
        TestSupport.idle(1000)
        // The idle between the last two entries puts the finish at 65 s, shown as 01:05.
        assertEquals("01:05", text(R.id.tvwin_time))
        assertTrue(shown(R.id.mistakes) && text(R.id.mistakes).contains(" 1 "))
        // The win is recorded for EASY: 1 win, 0 wins without mistakes and 1 start. With a single
        // win, the average equals the best time.
        assertEquals(listOf(1, 0, 1), listOf(EASY.winCount(EASY), EASY.winWithNoMistakeCount(EASY), EASY.gameStartCount(EASY)))
        assertTrue(EASY.bestTime(EASY) / 1000 == 65L && EASY.avgTime(EASY) == EASY.bestTime(EASY))
        ctl.pause()
        assertFalse(PreferencesDao.hasPausedGame(act))
        click(R.id.clAllStatistics)
        assertEquals(GameStatisticsActivity::class.java.name, started())
        click(R.id.tvContinueCTA)
        assertEquals(DashboardActivity::class.java.name, started())
    }

    @Test
    fun pauseSettingsAndLeavePopups() {
        play()
        click(R.id.iv_pausebtn)
        TestSupport.idle(10_000)
        // The 10 s idled while paused do not count, so the timer still shows 00:00.
        assertEquals("00:00", text(R.id.chronometer))
        click(R.id.tv_pause_resume_game)
        TestSupport.idle(2_000)
        assertEquals("00:02", text(R.id.chronometer))
        click(R.id.iv_settings)
        click(R.id.ivSound)
        // The settings popup's sound toggle turns the stored sound setting off.
        assertEquals(Toggle.OFF, UserHelper.getSetting(act, FeedbackType.SOUND))
        click(R.id.tv_all_statistics_in_settings)
        assertEquals(GameStatisticsActivity::class.java.name, started())
        click(R.id.btnSettingClose)
        click(R.id.ivLeaveGame)
        TestSupport.idle(10_000)
        ctl.pause().stop().restart().resume() // to the background and back behind the leave popup
        click(R.id.ivActionClose)
        TestSupport.idle(1_000)
        // The 10 s spent behind the leave popup, background time included, add nothing: 2 s before
        // plus 1 s after gives 00:03.
        assertEquals("00:03", text(R.id.chronometer))
        click(R.id.ivLeaveGame)
        click(R.id.tvQuitCTA)
        assertEquals(DashboardActivity::class.java.name, started())
        ctl.pause().stop()
        assertFalse(PreferencesDao.hasPausedGame(act))
        assertEquals(1 to 0, EASY.gameStartCount(EASY) to EASY.winCount(EASY))
    }

    @Test
    fun backgroundedGameResumesUntilQuit() {
        play()
        val (a, b) = open()
        enter(a, sol(a))
        enter(b, wrong(b))
        TestSupport.idle(30_000)
        ctl.pause().stop()
        val dash = dashboard()
        // The stopped game is kept, so the dashboard offers tab 2 to continue it.
        assertTrue(shown(R.id.tvTab2, dash))
        click(R.id.tvTab2, dash)
        play(shadowOf(dash).nextStartedActivity)
        val (a2, b2) = listOf(a, b).map { board.getCell(it.getRow(), it.getCol()) }
        // The resumed board, mistake mark and time match those at the stop, 30 s.
        assertEquals(sol(a) to wrong(b), a2.getValue() to b2.getValue())
        assertTrue(shown(R.id.ivMistakeOne) && !shown(R.id.ivMistakeTwo))
        assertEquals("00:30", text(R.id.chronometer))
        click(R.id.cl_undo)
        // The move history came back too, so undo still clears b's wrong digit.
        assertEquals(0, b2.getValue())
        click(R.id.ivLeaveGame)
        click(R.id.tvQuitCTA)
        ctl.pause().stop()
        assertFalse(shown(R.id.tvTab2, dashboard()))
    }
}
