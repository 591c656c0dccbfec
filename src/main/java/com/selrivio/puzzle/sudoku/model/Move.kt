package com.selrivio.puzzle.sudoku.model

/**
 * One cell change at row and col, holding the value after it and the value before it.
 */
class Move(val row: Int, val col: Int, currentValue: Int, lastValue: Int) {
    var currentValue = 0
    var lastValue = 0

    init {
        this.currentValue = currentValue
        this.lastValue = lastValue
    }
}
