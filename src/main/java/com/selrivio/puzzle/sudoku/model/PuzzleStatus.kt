/*
 * Lists puzzle statuses, each with a numeric id and a label, and maps ids back to constants
 * through a table filled once from all constants.
 */
package com.selrivio.puzzle.sudoku.model

enum class PuzzleStatus(private val id: Int, private val description: String) {

    NEW(1,"New"), ACTIVE(2, "Active"), INACTIVE(3, "InActive");

    companion object {
        private val types = HashMap<Int, PuzzleStatus>()

        init {
            for (type in PuzzleStatus.values()) {
                // Two constants sharing one id make initialisation throw.
                if (types[type.id] != null) {
                    throw RuntimeException("Duplicate id: " + type.id)
                }
                types[type.id] = type
            }
        }

        /**
         * An unknown id gives null.
         */
        fun valueOf(i: Int): PuzzleStatus? {
            return types[i]
        }
    }

    fun id(): Int {
        return id
    }

    fun description(): String {
        return description.trim { it <= ' ' }
    }
}
