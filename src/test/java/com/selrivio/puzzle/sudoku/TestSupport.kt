/*
 * Gives Robolectric tests a reset puzzle store: loadPuzzles clears the cached PuzzleDatabase,
 * starts UserHelper's load, then runs the main looper in 50 ms steps until PuzzleDao counts an
 * EXPERT puzzle.
 */
package com.selrivio.puzzle.sudoku

import android.os.Looper
import app.dao.PuzzleDao
import app.dao.PuzzleDatabase
import app.storage.UserHelper
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared by the tests: a fresh database for each test, the puzzles from the server, the clock. */
object TestSupport {
    /** The database helper is kept across tests in one JVM; each test gets its own app's. */
    fun freshDatabase() {
        // The field is static, so the receiver is null; isAccessible allows the write even if the
        // field is private.
        PuzzleDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Fills the puzzle table as the splash's fallback does: from the database stand-in. */
    fun loadPuzzles() {
        freshDatabase()
        UserHelper.loadPuzzlesFromDatabase(false)
        while (PuzzleDao.countPuzzlesByLevel(DifficultyLevel.EXPERT) == 0) idle(50)
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
