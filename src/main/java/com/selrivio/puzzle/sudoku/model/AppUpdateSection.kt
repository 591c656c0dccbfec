/*
 * Gives each app section a fixed integer id and resolves ids back to sections through a companion
 * lookup table.
 */
package com.selrivio.puzzle.sudoku.model

enum class AppUpdateSection(private val id: Int) {
    APP(1),
    SINGLE_PLAYER(2),
    PLAY_WITH_FRIENDS(3),
    PROFILE(4),
    MATCH_HISTORY(5);

    fun id(): Int {
        return id
    }

    companion object {
        private val sections = HashMap<Int, AppUpdateSection>()

        /**
         * Throws NullPointerException for an id outside 1 to 5.
         */
        fun valueOf(id: Int): AppUpdateSection {
            return sections[id]!!
        }

        init {
            for (section in values()) {
                sections[section.id] = section
            }
        }
    }
}
