package com.selrivio.puzzle.sudoku.model

/**
 * Snapshot of an unfinished game. winningPercentage looks up its puzzle's level and leaves that
 * start out of the count.
 */
class PausedGame(
    puzzleId: String,
    pausedState: ArrayList<Int>,
    mistakeCount: Int,
    gameTime: Long,
    moveHistory: ArrayList<Move>,
) {
    val puzzleId: String
    val pausedState: ArrayList<Int>
    val mistakeCount: Int
    val gameTime: Long
    val moveHistory: ArrayList<Move>

    init {
        this.puzzleId = puzzleId
        this.pausedState = pausedState
        this.mistakeCount = mistakeCount
        this.gameTime = gameTime
        this.moveHistory = moveHistory
    }
}
