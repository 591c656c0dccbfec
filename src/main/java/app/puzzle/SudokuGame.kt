package app.puzzle

import androidx.lifecycle.q_2
import java.util.Calendar

interface SudokuGame {
    companion object GameFactory {
        /**
         * A non-null day gives the daily puzzle for that date. Null gives a random puzzle at the
         * selected difficulty.
         */
        fun create(day: Calendar?, shouldResume: Boolean): SudokuGame =
            if (day != null) DailyGame(day, shouldResume) else RandomGame(shouldResume)
    }

    fun selectCell(row: Int, col: Int)

    fun getSelectedCell(): Cell2

    fun getSelectionData(): q_2<Pair<Int, Int>>

    fun inputNumber(number: Int)

    fun finishGame(gameTime: Long)

    fun saveProgress(gameTime: Long)

    fun clearCell()

    fun undo()

    fun revealCell()

    fun toggleNotes()

    fun getBoardLiveData(): q_2<Board>

    fun getNotesLiveData(): q_2<Boolean>

    fun getMistakesLiveData(): q_2<Int>

    fun getNumberCounts(): IntArray

    fun getTitle(): String

    fun isCompleted(): Boolean

    fun getElapsedTime(): Long

    fun getMistakes(): Int
}
