/*
 * Holds a paused game's puzzle id, board state, mistakes, game time and move history.
 */
package com.selrivio.puzzle.sudoku.model

class PausedGame(
    val puzzleId: String,
    val pausedState: ArrayList<Int>,
    val mistakeCount: Int,
    val gameTime: Long,
    val moveHistory: ArrayList<Move>,
)
