/*
 * Exercises the board rules, a game's move and mistake handling, and the random puzzle draw, all
 * on one fixed grid. Every stored puzzle shares data and sol, so cells can be named by position.
 * For example, (0,0) is empty with 7 as its answer, and (0,2) is a given 1. The setUp stores 21
 * EXPERT puzzles and one HARD puzzle before each test.
 */
package com.selrivio.puzzle.sudoku

import app.dao.PuzzleDao
import app.puzzle.Board
import app.puzzle.RandomGame
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.EXPERT
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.HARD
import com.selrivio.puzzle.sudoku.model.DifficultyLevel.Companion.setDifficultyLevel
import com.selrivio.puzzle.sudoku.model.Puzzle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardRulesTest {
    /**
     * Both strings are 81 digits written row by row, with cell (r, c) at index r * 9 + c. A 0 in
     * data marks an empty cell.
     */
    private val data = "091635200300042000604180070500801002000900060800260700003408500280317009000520801"
    private val sol = "791635284358742916624189375536871492472953168819264753163498527285317649947526831"

    private fun puzzle(id: String, level: Int = EXPERT.id()) = Puzzle().apply {
        this.id = id
        difficultyLevelId = level
        statusId = 2
        this.data = ArrayList(this@BoardRulesTest.data.map { it.digitToInt() })
        solution = ArrayList(sol.map { it.digitToInt() })
    }

    @Before
    fun setUp() {
        TestSupport.freshDatabase()
        PuzzleDao.insertPuzzles((0..20).map { puzzle("t$it") } + puzzle("h", HARD.id()))
        setDifficultyLevel(EXPERT)
    }

    @Test // Board
    fun boardPlacesClearsBoxNotesOnRightValueAndCountsOnlyRightDigits() {
        val b = Board(puzzle("x"))
        assertNull(b.placeValue(0, 2, 7))
        assertEquals(1, b.getCell(0, 2).getValue())
        // (1,1) shares the box of (0,0), (0,7) its row and (4,0) its column; each of these gets
        // the notes 7 and 4.
        listOf(1 to 1, 0 to 7, 4 to 0).forEach { (r, c) -> b.toggleNote(r, c, 7); b.toggleNote(r, c, 4) }
        b.placeValue(0, 0, 4)
        assertFalse(b.getCell(0, 0).isCorrect())
        assertEquals(setOf(7, 4), b.getCell(1, 1).getNotes())
        // The wrong 4 left every note alone. The right 7 clears 7 only from the box neighbour
        // (1,1), while the row and column neighbours keep it.
        b.placeValue(0, 0, 7)
        assertEquals(listOf(setOf(4), setOf(7, 4), setOf(7, 4)), listOf(1 to 1, 0 to 7, 4 to 0).map { b.getCell(it.first, it.second).getNotes() })
        b.getCells().filter { it.isEditable() }.forEach { b.placeValue(it.getRow(), it.getCol(), sol[it.getRow() * 9 + it.getCol()].digitToInt()) }
        b.placeValue(0, 0, 4)
        assertFalse(b.isSolved())
        // The grid is full except that (0,0) holds a wrong 4. The count for 7, at index 6, drops
        // to 8, while the count for 4, at index 3, stays 9, so a wrong digit adds nothing.
        assertEquals(8 to 9, b.countDigits().let { it[6] to it[3] })
        b.placeValue(0, 0, 7)
        assertTrue(b.isSolved())
        assertEquals(List(9) { 9 }, b.countDigits().toList())
        b.clearValue(0, 0)
        assertFalse(b.isSolved())
        assertEquals(8, b.countDigits()[6])
    }

    @Test // SudokuGameBase
    fun gameCountsMistakesKeepsNotesApartUndoesPastEmptiedCellsAndSkipsReveals() {
        val g = RandomGame(false)
        g.selectCell(0, 0)
        // The same wrong 4 entered twice counts twice. The 7 then lands in (0,0) because tapping
        // the given (0,2) leaves the selection where it was, and since 7 is right, the count stays
        // 2.
        g.inputNumber(4)
        g.inputNumber(4)
        g.selectCell(0, 2)
        g.inputNumber(7)
        assertEquals(2, g.getMistakesLiveData().value)
        assertEquals(7, g.sudoku.getCell(0, 0).getValue())
        g.selectCell(1, 1)
        g.inputNumber(9)
        g.toggleNotes()
        // In notes mode the 5 becomes a note and the wrong 9 is emptied, yet the 9 remains counted
        // as the third mistake.
        g.inputNumber(5)
        assertEquals(0 to setOf(5), g.sudoku.getCell(1, 1).let { it.getValue() to it.getNotes() })
        assertEquals(3, g.getMistakes())
        g.toggleNotes()
        g.selectCell(1, 2)
        g.inputNumber(8)
        g.clearCell()
        g.selectCell(2, 1)
        g.revealCell()
        assertEquals(2 to 3, g.sudoku.getCell(2, 1).getValue() to g.getMistakes())
        // One undo passes over (1,2) and (1,1), both emptied since their moves, and over the
        // reveal. It turns (0,0) from 7 back to 4 and selects it, leaving two entries in the
        // history.
        g.undo()
        assertEquals(listOf(4, 0, 0, 2), listOf(0 to 0, 1 to 1, 1 to 2, 2 to 1).map { g.sudoku.getCell(it.first, it.second).getValue() })
        assertEquals(0 to 0, g.getSelectionData().value)
        assertEquals(2, g.moveHistory.size)
    }

    @Test // with 21 puzzles, each draw is the one not among the last 20
    fun randomPuzzleIsNotAmongTheLastTwentyServed() {
        // With 21 candidates and the last 20 excluded, each draw has only one choice, so the
        // second 21 draws repeat the first 21 in the same order.
        val served = (1..42).map { EXPERT.randomPuzzle().id }
        assertEquals((0..20).map { "t$it" }.toSet(), served.take(21).toSet())
        assertEquals(served.take(21), served.drop(21))
    }
}
