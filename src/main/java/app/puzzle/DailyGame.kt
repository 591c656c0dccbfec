/*
 * Runs a Sudoku game bound to one calendar day. The init block either rebuilds the board,
 * mistakes, time and history from that day's paused game, or starts the day's puzzle fresh. A
 * fresh start counts a start and deletes any stale paused game. Progress is saved as cell values
 * in getCells order, the same row-major order that Board's constructor reads them back in.
 */
package app.puzzle

import com.selrivio.puzzle.sudoku.model.DailyPuzzlePausedGame
import com.selrivio.puzzle.sudoku.model.Puzzle
import app.dao.DailyPuzzleDao
import app.dao.PuzzleDao
import java.text.SimpleDateFormat
import java.util.Calendar

class DailyGame(private val day: Calendar, shouldResume: Boolean) : SudokuGameBase() {

    private val puzzle: Puzzle
    private var recorded = false

    init {
        val pausedGame = DailyPuzzleDao.getPausedGame(day.timeInMillis)
        if (shouldResume && pausedGame != null) {
            puzzle = PuzzleDao.getPuzzleById(pausedGame.puzzleId)
            sudoku = Board(puzzle, pausedGame.pausedState)
            mistakeCount = pausedGame.mistakeCount
            setElapsedTime(pausedGame.gameTime)
            moveHistory = pausedGame.moveHistory
        } else {
            // getPuzzleForDate returns null outside the playable range, so the day must be
            // playable.
            puzzle = DailyPuzzleManager.getPuzzleForDate(day)!!
            sudoku = Board(puzzle)
            DailyPuzzleManager.incrementGameStartCount()
            if (pausedGame != null) {
                DailyPuzzleDao.deletePausedGame(day.timeInMillis)
            }
        }
        refreshLiveData()
    }

    override fun saveProgress(gameTime: Long) {
        if (!isCompleted()) {
            val numbers = ArrayList<Int>()
            sudoku.getCells().forEach { cell -> numbers.add(cell.getValue()) }
            DailyPuzzleDao.savePausedGame(
                null,
                DailyPuzzlePausedGame(
                    day.timeInMillis,
                    puzzle.id!!,
                    numbers,
                    mistakeCount,
                    gameTime,
                    moveHistory
                )
            )
        } else {
            DailyPuzzleDao.deletePausedGame(day.timeInMillis)
        }
    }

    /**
     * Uses the default locale for the month name.
     */
    override fun getTitle() = SimpleDateFormat("dd-MMM-yyyy").format(day.timeInMillis)

    override fun finishGame(gameTime: Long) {
        // The flag makes repeated calls record the result only once.
        if (!recorded) {
            recorded = true
            DailyPuzzleDao.deletePausedGame(day.timeInMillis)
            // Stats and the won-game record are written only when the board was solved. An
            // unsolved finish just drops the paused game.
            if (isCompleted()) {
                DailyPuzzleManager.recordWin(gameTime, mistakeCount)
                DailyPuzzleDao.saveWonGame(null, puzzle.id!!, day)
            }
        }
    }

    override fun getMistakes() = mistakeCount
}
