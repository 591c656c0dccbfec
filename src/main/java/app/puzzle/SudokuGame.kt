/*
 * Declares the operations and LiveData streams a Sudoku screen uses, with a factory that chooses
 * the game type.
 */
package app.puzzle

import androidx.lifecycle.MutableLiveData
import java.util.Calendar

interface SudokuGame {
    companion object GameFactory {
        /**
         * A non-null day gives that day's DailyGame, and null gives a RandomGame. shouldResume
         * asks the game to restore saved progress when there is any.
         */
        fun create(day: Calendar?, shouldResume: Boolean): SudokuGame =
            if (day != null) DailyGame(day, shouldResume) else RandomGame(shouldResume)
    }

    fun selectCell(row: Int, col: Int)

    fun getSelectedCell(): Cell

    fun getSelectionData(): MutableLiveData<Pair<Int, Int>>

    fun inputNumber(number: Int)

    fun finishGame(gameTime: Long)

    fun saveProgress(gameTime: Long)

    fun clearCell()

    fun undo()

    fun revealCell()

    fun toggleNotes()

    fun getBoardLiveData(): MutableLiveData<Board>

    fun getNotesLiveData(): MutableLiveData<Boolean>

    fun getMistakesLiveData(): MutableLiveData<Int>

    fun getNumberCounts(): IntArray

    fun getTitle(): String

    fun isCompleted(): Boolean

    fun getElapsedTime(): Long

    fun getMistakes(): Int
}
