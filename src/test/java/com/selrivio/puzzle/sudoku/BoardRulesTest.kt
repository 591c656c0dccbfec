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
    private val data = "006580030900167528008000100089300060300000209765098341090071000007020093002839017"
    private val sol = "176582934934167528528943176289314765341756289765298341893471652417625893652839417"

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
        assertNull(b.placeValue(0, 2, 1))
        assertEquals(6, b.getCell(0, 2).getValue())
        listOf(0 to 1, 0 to 5, 3 to 0).forEach { (r, c) -> b.toggleNote(r, c, 1); b.toggleNote(r, c, 4) }
        b.placeValue(0, 0, 4)
        assertFalse(b.getCell(0, 0).isCorrect())
        assertEquals(setOf(1, 4), b.getCell(0, 1).getNotes())
        b.placeValue(0, 0, 1)
        assertEquals(listOf(setOf(4), setOf(1, 4), setOf(1, 4)), listOf(0 to 1, 0 to 5, 3 to 0).map { b.getCell(it.first, it.second).getNotes() })
        b.getCells().filter { it.isEditable() }.forEach { b.placeValue(it.getRow(), it.getCol(), sol[it.getRow() * 9 + it.getCol()].digitToInt()) }
        b.placeValue(0, 0, 4)
        assertFalse(b.isSolved())
        assertEquals(8 to 9, b.countDigits().let { it[0] to it[3] })
        b.placeValue(0, 0, 1)
        assertTrue(b.isSolved())
        assertEquals(List(9) { 9 }, b.countDigits().toList())
        b.clearValue(0, 0)
        assertFalse(b.isSolved())
        assertEquals(8, b.countDigits()[0])
    }

    @Test // SudokuGameBase
    fun gameCountsMistakesKeepsNotesApartUndoesPastEmptiedCellsAndSkipsReveals() {
        val g = RandomGame(false)
        g.selectCell(0, 0)
        g.inputNumber(4)
        g.inputNumber(4)
        g.selectCell(0, 2)
        g.inputNumber(1)
        assertEquals(2, g.getMistakesLiveData().value)
        assertEquals(1, g.sudoku.getCell(0, 0).getValue())
        g.selectCell(0, 1)
        g.inputNumber(9)
        g.toggleNotes()
        g.inputNumber(5)
        assertEquals(0 to setOf(5), g.sudoku.getCell(0, 1).let { it.getValue() to it.getNotes() })
        assertEquals(3, g.getMistakes())
        g.toggleNotes()
        g.selectCell(1, 1)
        g.inputNumber(3)
        g.clearCell()
        g.selectCell(2, 0)
        g.revealCell()
        assertEquals(5 to 3, g.sudoku.getCell(2, 0).getValue() to g.getMistakes())
        g.undo()
        assertEquals(listOf(0, 0, 0, 5), listOf(0 to 0, 0 to 1, 1 to 1, 2 to 0).map { g.sudoku.getCell(it.first, it.second).getValue() })
        assertEquals(0 to 0, g.getSelectionData().value)
        assertEquals(2, g.moveHistory.size)
    }

    @Test // with 21 puzzles, each draw is the one not among the last 20
    fun randomPuzzleIsNotAmongTheLastTwentyServed() {
        val served = (1..42).map { EXPERT.randomPuzzle().id }
        assertEquals((0..20).map { "t$it" }.toSet(), served.take(21).toSet())
        assertEquals(served.take(21), served.drop(21))
    }
}
