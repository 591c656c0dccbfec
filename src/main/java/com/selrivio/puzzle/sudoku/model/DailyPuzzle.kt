package com.selrivio.puzzle.sudoku.model

/**
 * Pairs a daily puzzle's date, held as a Long, with its puzzle id.
 */
class DailyPuzzle {
    var date: Long = 0
    var puzzleId: String? = null
}
