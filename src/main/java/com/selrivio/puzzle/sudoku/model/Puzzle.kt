/*
 * Mutable puzzle record whose level and status are stored as enums but exposed as integer ids,
 * converted through each enum's valueOf.
 */
package com.selrivio.puzzle.sudoku.model

class Puzzle {
    var id: String? = null
    var key: String? = null

    /**
     * Reading this before a level has been set throws, since difficultyLevel starts null; statusId
     * behaves the same way.
     */
    var difficultyLevelId: Int
        get() = difficultyLevel!!.id()
        set(id) {
            difficultyLevel = DifficultyLevel.valueOf(id)
        }
    private var difficultyLevel: DifficultyLevel? = null

    var statusId: Int
        get() = status!!.id()
        set(id) {
            status = PuzzleStatus.valueOf(id)
        }
    private var status: PuzzleStatus? = null
    var creationTime: Long = 0
    var lastModificationTime: Long = 0
    var data: ArrayList<Int>? = null
    var solution: ArrayList<Int>? = null
}
