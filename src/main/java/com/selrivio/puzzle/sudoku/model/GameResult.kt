/*
 * Lists game states; WON and LEFT report isGameFinished true, while NONE and IN_PROCESS report
 * false.
 */
package com.selrivio.puzzle.sudoku.model

enum class GameResult {
    NONE {
        override val isGameFinished: Boolean
            get() = false
    },
    IN_PROCESS {
        override val isGameFinished: Boolean
            get() = false
    },
    WON {
        override val isGameFinished: Boolean
            get() = true
    },
    LEFT {
        override val isGameFinished: Boolean
            get() = true
    };

    abstract val isGameFinished: Boolean
}
