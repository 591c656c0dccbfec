/*
 * Holds cached puzzle records and turns them into Puzzle objects: buildPuzzles copies each
 * record's fields, marks every result active, and returns an empty list when puzzles is null or
 * empty.
 */
package com.selrivio.puzzle.sudoku.model

class CachedPuzzleHolder {
    var puzzles: ArrayList<CachedPuzzle>? = null

    class CachedPuzzle {
        var id: String? = null
        var difficultyLevelId = 0
        var creationTime: Long = 0
        var data: ArrayList<Int>? = null
        var solution: ArrayList<Int>? = null
    }

    fun buildPuzzles(): List<Puzzle> {
        val result = ArrayList<Puzzle>()

        puzzles?.let { puzzles ->
            if (puzzles.isNotEmpty()) {
                for (cachedPuzzle in puzzles) {
                    val puzzle = Puzzle().apply {
                        id = cachedPuzzle.id
                        difficultyLevelId = cachedPuzzle.difficultyLevelId
                        creationTime = cachedPuzzle.creationTime
                        // The record has no modification time, so lastModificationTime starts
                        // equal to creationTime.
                        lastModificationTime = cachedPuzzle.creationTime
                        statusId = PuzzleStatus.ACTIVE.id()
                        // The lists are assigned by reference, so each Puzzle shares them with its
                        // cached record.
                        data = cachedPuzzle.data
                        solution = cachedPuzzle.solution
                    }

                    result.add(puzzle)
                }
            }
        }

        return result
    }
}
