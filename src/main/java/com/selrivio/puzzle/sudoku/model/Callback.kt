package com.selrivio.puzzle.sudoku.model

/**
 * Receives any number of nullable arguments of any type through one call method.
 */
interface Callback {
    fun call(vararg params: Any?)
}
