/*
 * The call order is setResumeGame and setDailyPuzzleDate first, then initGame. A null date is
 * handed to SudokuGame.create as it is.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import app.puzzle.SudokuGame
import java.util.Calendar

/**
 * Holds the game across configuration changes; initGame builds it once from the resume flag and
 * the daily date set before.
 */
class PlaySudokuViewModel : ViewModel() {
    private var resumeGame = false
    private var dailyPuzzleDate: Calendar? = null
    lateinit var sudokuGame: SudokuGame

    fun setResumeGame(resume: Boolean) {
        resumeGame = resume
    }

    fun setDailyPuzzleDate(date: Calendar?) {
        dailyPuzzleDate = date
    }

    fun initGame() {
        // Once the game exists, later initGame calls keep it and ignore changed inputs, as happens
        // when the activity is recreated.
        if (!::sudokuGame.isInitialized) sudokuGame = SudokuGame.create(dailyPuzzleDate, resumeGame)
    }
}
