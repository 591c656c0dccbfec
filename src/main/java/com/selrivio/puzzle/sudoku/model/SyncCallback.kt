/*
 * Declares the success and failure hooks an implementer is called back on.
 */
package com.selrivio.puzzle.sudoku.model

interface SyncCallback {

    fun success()

    fun failure()
}
