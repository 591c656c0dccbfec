/*
 * Holds the play state shared by daily and random games: the board, selected cell, notes mode,
 * mistake count and move history. Each is pushed to the UI through LiveData after a change.
 * Subclasses must assign sudoku and call refreshLiveData during init, because sudoku is lateinit
 * and every action reads it. Number input either toggles a note or places a value. Placing logs
 * the previous value for undo and updates completion and mistakes.
 */
package app.puzzle

import androidx.lifecycle.MutableLiveData
import com.selrivio.puzzle.sudoku.model.Move

abstract class SudokuGameBase : SudokuGame {
    private val selectionData = MutableLiveData<Pair<Int, Int>>()
    lateinit var sudoku: Board
    private val boardData = MutableLiveData<Board>()
    private val mistakesData = MutableLiveData<Int>()
    private val notesData = MutableLiveData<Boolean>()
    private val highlightedNumbers = MutableLiveData<Set<Int>>()
    private var completed = false
    private var elapsedTime = 0L
    var mistakeCount = 0
    var moveHistory = ArrayList<Move>()
    private var selectedRow = 0
    private var selectedCol = 0
    private var notesMode = false

    override fun selectCell(row: Int, col: Int) {
        // Selecting a non-editable cell is ignored, so the previous selection stays.
        if (!sudoku.isEditable(row, col)) return
        selectedRow = row
        selectedCol = col
        getSelectionData().setValue(row to col)
        if (notesMode) {
            highlightedNumbers.setValue(sudoku.getCell(row, col).getNotes())
        }
    }

    override fun getSelectedCell(): Cell = sudoku.getCell(selectedRow, selectedCol)

    override fun getSelectionData(): MutableLiveData<Pair<Int, Int>> = selectionData

    override fun inputNumber(number: Int) {
        if (selectedRow == -1 || selectedCol == -1) return

        if (notesMode) {
            val cell = sudoku.getCell(selectedRow, selectedCol)
            // In notes mode a wrong value is cleared first, so the cell shows only notes.
            if (!cell.isCorrect() && cell.getValue() != 0) {
                sudoku.clearValue(selectedRow, selectedCol)
            }
            val toggledCell = sudoku.toggleNote(selectedRow, selectedCol, number)
            highlightedNumbers.setValue(toggledCell?.getNotes())
        } else {
            // The move stores the value from before the placement so undo can restore it.
            moveHistory.add(
                Move(
                    selectedRow,
                    selectedCol,
                    number,
                    sudoku.getCell(selectedRow, selectedCol).getValue()
                )
            )
            val updatedCell = sudoku.placeValue(selectedRow, selectedCol, number)
            // Completion is recomputed after every placement, so a later wrong entry can set it
            // back to false.
            setCompleted(sudoku.isSolved())
            // A null result means the cell was locked, and it counts no mistake. Each wrong
            // placement adds one, so 2 becomes 3.
            if (updatedCell != null && !updatedCell.isCorrect()) {
                getMistakesLiveData().setValue(++mistakeCount)
            }
        }

        getBoardLiveData().setValue(sudoku)
    }

    override fun clearCell() {
        // On locked cells both clear calls return null and leave the cell unchanged, while the
        // highlights are still emptied.
        sudoku.clearNotes(selectedRow, selectedCol)
        highlightedNumbers.setValue(emptySet())
        sudoku.clearValue(selectedRow, selectedCol)
        getBoardLiveData().setValue(sudoku)
    }

    override fun undo() {
        val nextMove = if (moveHistory.size > 0) moveHistory.removeLast() else null
        nextMove?.let {
            val cell = sudoku.getCell(it.row, it.col)
            // A move whose cell is already empty is skipped, and undo recurses to the next older
            // move. The recursion depth is bounded by the history size. The cell gets back the
            // value it held before the move.
            if (cell.getValue() != 0) {
                selectedRow = it.row
                selectedCol = it.col
                // Restoring goes through placeValue, so correctness is rechecked and the sound
                // plays. mistakeCount and completion are not changed.
                if (it.lastValue != 0) sudoku.placeValue(selectedRow, selectedCol, it.lastValue)
                else sudoku.clearValue(selectedRow, selectedCol)
                getSelectionData().setValue(selectedRow to selectedCol)
                getBoardLiveData().setValue(sudoku)
            } else {
                undo()
            }
        }
    }

    override fun revealCell() {
        val solutionNumber = sudoku.getSolutionValue(selectedRow, selectedCol)
        // A revealed value is not added to moveHistory.
        sudoku.placeValue(selectedRow, selectedCol, solutionNumber)
        setCompleted(sudoku.isSolved())
        getBoardLiveData().setValue(sudoku)
    }

    override fun toggleNotes() {
        notesMode = !notesMode
        getNotesLiveData().setValue(notesMode)
        // Leaving notes mode empties the highlights, and entering it shows the selected cell's
        // notes.
        highlightedNumbers.setValue(if (notesMode) sudoku.getCell(selectedRow, selectedCol).getNotes() else emptySet())
    }

    override fun getBoardLiveData(): MutableLiveData<Board> = boardData

    override fun getNotesLiveData(): MutableLiveData<Boolean> = notesData

    override fun getMistakesLiveData(): MutableLiveData<Int> = mistakesData

    override fun isCompleted(): Boolean = completed

    open fun setCompleted(completed: Boolean) {
        this.completed = completed
    }

    override fun getNumberCounts(): IntArray = sudoku.countDigits()

    override fun getElapsedTime(): Long = elapsedTime

    open fun setElapsedTime(elapsedTime: Long) {
        this.elapsedTime = elapsedTime
    }

    fun refreshLiveData() {
        // Pushes every current value so that observers attached after init get the full state.
        getSelectionData().setValue(selectedRow to selectedCol)
        getBoardLiveData().setValue(sudoku)
        getNotesLiveData().setValue(notesMode)
        getMistakesLiveData().setValue(mistakeCount)
    }
}
