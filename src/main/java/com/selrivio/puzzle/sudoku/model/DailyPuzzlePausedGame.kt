package com.selrivio.puzzle.sudoku.model

/**
 * Holds a paused daily puzzle's date, id, board state, mistake count, game time and move history.
 */
class DailyPuzzlePausedGame(
    val puzzleDate: Long,
    val puzzleId: String,
    val pausedState: ArrayList<Int>,
    val mistakeCount: Int,
    val gameTime: Long,
    val moveHistory: ArrayList<Move>
)
