/*
 * Holds puzzle records in sync form and turns them into Puzzle objects by copying each field
 * across, keeping the list's order.
 */
package com.selrivio.puzzle.sudoku.model

class SyncPuzzleHolder {

    var puzzles: List<SyncPuzzle>? = null

    fun buildPuzzles(): List<Puzzle> {

        val puzzles = ArrayList<Puzzle>()

        // A null or empty list gives an empty list, never null.
        if (this.puzzles != null && this.puzzles!!.isNotEmpty()) {
            this.puzzles!!.forEach { syncPuzzle ->

                val puzzle = Puzzle()

                puzzle.id = syncPuzzle.id
                puzzle.data = syncPuzzle.data
                puzzle.solution = syncPuzzle.solution
                puzzle.difficultyLevelId = syncPuzzle.difficultyLevelId
                puzzle.creationTime = syncPuzzle.creationTime
                puzzle.lastModificationTime = syncPuzzle.lastModificationTime
                puzzle.statusId = syncPuzzle.statusId

                puzzles.add(puzzle)
            }
        }

        return puzzles
    }

    /**
     * Fields start at null or zero until set, and buildPuzzles copies them as they stand.
     */
    class SyncPuzzle {

        var id: String? = null
        var data: ArrayList<Int>? = null
        var solution: ArrayList<Int>? = null
        var difficultyLevelId: Int = 0
        var creationTime: Long = 0
        var lastModificationTime: Long = 0
        var statusId: Int = 0
    }
}
