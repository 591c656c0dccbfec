/*
 * Holds a 9×9 Sudoku grid of Cell objects and applies player edits to it. The Puzzle constructor
 * builds each Cell once. It adds that same instance to its row, column and box lists and to a
 * row-major flat list, so a change made through any view is seen by all. Edit methods return null
 * for non-editable cells and the changed cell otherwise.
 */
package app.puzzle

import app.sound.SoundManager
import app.sound.SoundType
import com.selrivio.puzzle.sudoku.model.Puzzle

/**
 * The no-argument constructor leaves the cell lists empty, so cell lookups need the Puzzle
 * constructor.
 */
class Board() {
    private val rows = Array(SIZE) { ArrayList<Cell>() }
    private val columns = Array(SIZE) { ArrayList<Cell>() }
    private val boxes = Array(SIZE) { ArrayList<Cell>() }
    private val cells = ArrayList<Cell>()
    /**
     * Starts as a copy of SOLUTION_GRID, and the Puzzle constructor overwrites every entry with
     * the puzzle's solution.
     */
    private val solution = Array(SIZE) { row ->
        IntArray(SIZE) { col -> SOLUTION_GRID[row][col] }
    }

    constructor(puzzle: Puzzle, values: ArrayList<Int>? = null) : this() {
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                // Box index runs 0–8 left to right, top to bottom. Row 4, col 7 gives box 3 + 2 =
                // 5 and flat index 43.
                val box = (row / 3) * 3 + col / 3
                val index = row * SIZE + col
                val value = if (values != null) values[index] else puzzle.data!![index]
                val cell = Cell(row, col, box, value).apply {
                    // Editability comes from the puzzle's givens, not from the resumed values, so
                    // given cells stay locked after a resume.
                    setEditable(puzzle.data!![index] == 0)
                    setCorrect(puzzle.solution!![index] == getValue())
                }
                rows[row].add(cell)
                columns[col].add(cell)
                boxes[box].add(cell)
                cells.add(cell)
                solution[row][col] = puzzle.solution!![index]
            }
        }
    }

    /**
     * rows[row][col] works because each row list is filled in column order.
     */
    fun isEditable(row: Int, col: Int): Boolean = rows[row][col].isEditable()

    fun getCell(row: Int, col: Int): Cell = rows[row][col]

    fun clearNotes(row: Int, col: Int): Cell? {
        if (!rows[row][col].isEditable()) return null
        rows[row][col].getNotes().clear()
        return rows[row][col]
    }

    fun clearValue(row: Int, col: Int): Cell? {
        if (!rows[row][col].isEditable()) return null
        rows[row][col].setValue(0)
        return rows[row][col]
    }

    /**
     * Returns the internal list itself, in row-major order.
     */
    fun getCells(): ArrayList<Cell> = cells

    fun getSolutionValue(row: Int, col: Int): Int {
        return solution[row][col]
    }

    fun isSolved(): Boolean {
        return cells.all { it.getValue() != 0 && it.isCorrect() }
    }

    fun placeValue(row: Int, col: Int, value: Int): Cell? {
        if (!rows[row][col].isEditable()) return null

        SoundManager.play(SoundType.MOVE)
        rows[row][col].setValue(value)
        rows[row][col].setCorrect(solution[row][col] == value)

        // Only a correct placement removes that digit from the notes of cells in the same box.
        // Notes in the same row and column are left as they are.
        if (rows[row][col].isCorrect()) {
            for (itCell in boxes[rows[row][col].getBox()]) {
                if (itCell.getNotes().contains(value)) {
                    itCell.getNotes().remove(value)
                }
            }
        }

        return rows[row][col]
    }

    fun countDigits(): IntArray {
        val counts = IntArray(9)
        // Only correct, non-empty cells are counted, and digit 5 goes to counts[4].
        cells.filter { it.getValue() != 0 && it.isCorrect() }.forEach { counts[it.getValue() - 1]++ }
        return counts
    }

    fun toggleNote(row: Int, col: Int, value: Int): Cell? {
        if (!rows[row][col].isEditable()) return null

        val cellNotes = rows[row][col].getNotes()

        if (cellNotes.contains(value)) {
            cellNotes.remove(value)
        } else {
            cellNotes.add(value)
        }

        return rows[row][col]
    }

    companion object BoardCompanion {
        private val SIZE = 9
        private val SOLUTION_GRID = arrayOf(
            intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9),
            intArrayOf(4, 5, 6, 7, 8, 9, 1, 2, 3),
            intArrayOf(7, 8, 9, 1, 2, 3, 4, 5, 6),
            intArrayOf(2, 1, 4, 3, 6, 5, 8, 9, 7),
            intArrayOf(3, 6, 5, 8, 9, 7, 2, 1, 4),
            intArrayOf(8, 9, 7, 2, 1, 4, 3, 6, 5),
            intArrayOf(5, 3, 1, 6, 4, 2, 9, 7, 8),
            intArrayOf(6, 4, 2, 9, 7, 8, 5, 3, 1),
            intArrayOf(9, 7, 8, 5, 3, 1, 6, 4, 2)
        )
    }
}
