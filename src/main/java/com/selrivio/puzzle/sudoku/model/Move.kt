/*
 * Records one cell edit by row and column, with its current and previous values.
 */
package com.selrivio.puzzle.sudoku.model

class Move(val row: Int, val col: Int, var currentValue: Int, var lastValue: Int)
