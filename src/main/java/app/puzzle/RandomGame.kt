/*
 * Runs a Sudoku game at a chosen difficulty, with a single paused-game slot in preferences. The
 * init block either resumes that slot, taking the level from the stored puzzle, or picks a random
 * puzzle at the selected level, counts a start for that level and clears any old slot.
 * saveProgress stores row-major cell values while the board is unsolved and clears the slot once
 * it is solved. finishGame clears the slot and records a win at most once.
 */
package app.puzzle

import com.selrivio.puzzle.sudoku.SelriVioApplication
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.model.PausedGame
import com.selrivio.puzzle.sudoku.model.Puzzle
import app.dao.PreferencesDao
import app.dao.PuzzleDao

class RandomGame(shouldResume: Boolean) : SudokuGameBase() {

    private val puzzle: Puzzle
    private val level: DifficultyLevel
    private var finished = false

    init {
        val pausedGame = PreferencesDao.getPausedGame(SelriVioApplication.instance)
        if (shouldResume && pausedGame != null) {
            puzzle = PuzzleDao.getPuzzleById(pausedGame.puzzleId)
            // The level comes from the puzzle, not the current selection, so a resumed game keeps
            // its own level.
            level = DifficultyLevel.valueOf(puzzle.difficultyLevelId)
            sudoku = Board(puzzle, pausedGame.pausedState)
            mistakeCount = pausedGame.mistakeCount
            setElapsedTime(pausedGame.gameTime)
            moveHistory = pausedGame.moveHistory
        } else {
            val selectedLevel = DifficultyLevel.selectedDifficultyLevel()
            puzzle = selectedLevel.randomPuzzle()
            level = DifficultyLevel.valueOf(puzzle.difficultyLevelId)
            sudoku = Board(puzzle)
            level.increaseGameStartCount()
            if (pausedGame != null) {
                // Passing null clears the stored paused game.
                PreferencesDao.savePausedGame(SelriVioApplication.instance, null)
            }
        }
        refreshLiveData()
    }

    override fun saveProgress(gameTime: Long) {
        if (!isCompleted()) {
            val numbers = ArrayList<Int>()
            sudoku.getCells().forEach { cell -> numbers.add(cell.getValue()) }
            PreferencesDao.savePausedGame(
                SelriVioApplication.instance,
                PausedGame(puzzle.id!!, numbers, mistakeCount, gameTime, moveHistory)
            )
        } else {
            PreferencesDao.savePausedGame(SelriVioApplication.instance, null)
        }
    }

    override fun getTitle() = level.levelName()

    override fun finishGame(gameTime: Long) {
        if (!finished) {
            finished = true
            PreferencesDao.savePausedGame(SelriVioApplication.instance, null)
            // Only a solved board adds to the level's win stats.
            if (isCompleted()) {
                level.saveGameWonData(gameTime, mistakeCount)
            }
        }
    }

    override fun getMistakes() = mistakeCount
}
