/*
 * Stores and reads puzzle rows in the puzzle table of the PuzzleDatabase singleton, keeping each
 * board and its solution as Gson JSON text. Reads run raw queries, log any exception and close the
 * cursor, and whole-row reads decode through puzzleFromCursor. The level lookups filter by level
 * and sort by creation_time, so any offset below the level's row count from countPuzzlesByLevel
 * lands on a row. Writes go through insertPuzzle, which either joins a caller's transaction or
 * opens and commits its own, and insertPuzzles wraps a whole batch in one transaction.
 */
package app.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.popup.LogHelper
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.model.Puzzle
import com.google.gson.Gson
import kotlin.random.Random

object PuzzleDao {
    /**
     * Builds a Puzzle from the cursor's current row, so the caller must first move the cursor onto
     * a row, and the query must return every column read here.
     */
    private fun puzzleFromCursor(cursor: Cursor): Puzzle {
        val puzzle = Puzzle()
        puzzle.id = cursor.getString(cursor.getColumnIndex("puzzle_id"))
        puzzle.key = cursor.getString(cursor.getColumnIndex("puzzle_key"))
        // The data and solution columns hold strings written by Gson().toJson in insertPuzzle. Both
        // sides must change together or decoding fails.
        puzzle.data = Gson().fromJson(
            cursor.getString(
                cursor.getColumnIndex(
                    "puzzle_data"
                )
            ), DataListType().type
        )
        puzzle.solution = Gson().fromJson(
            cursor.getString(
                cursor.getColumnIndex(
                    "solution"
                )
            ), SolutionListType().type
        )
        puzzle.difficultyLevelId =
            cursor.getInt(cursor.getColumnIndex("level"))
        puzzle.statusId = cursor.getInt(cursor.getColumnIndex("status"))
        puzzle.creationTime =
            cursor.getLong(cursor.getColumnIndex("creation_time"))
        puzzle.lastModificationTime =
            cursor.getLong(cursor.getColumnIndex("last_modification_time"))
        return puzzle
    }

    /**
     * Writes one puzzle. A null database means there is no caller transaction, so it opens the
     * writable database and begins, commits and ends its own transaction. A non-null database
     * means the caller owns the transaction, so this neither commits nor ends it. Returns false,
     * after logging, when any step throws.
     */
    private fun insertPuzzle(database: SQLiteDatabase?, puzzle: Puzzle): Boolean {
        val startedTransaction = (database == null)
        val db = database ?: PuzzleDatabase.getInstance().writableDatabase.also {
            it.beginTransaction()
        }

        return try {

            val contentValues = ContentValues()
            contentValues.put("puzzle_id", puzzle.id)
            contentValues.put("puzzle_key", puzzle.key)
            contentValues.put("puzzle_data", Gson().toJson(puzzle.data))
            contentValues.put(
                "solution",
                Gson().toJson(puzzle.solution)
            )

            contentValues.put(
                "level",
                puzzle.difficultyLevelId
            )
            contentValues.put("status", puzzle.statusId)
            contentValues.put("creation_time", puzzle.creationTime)
            contentValues.put(
                "last_modification_time",
                puzzle.lastModificationTime
            )
            // CONFLICT_REPLACE removes any existing row that clashes with this one on a unique or
            // primary key and then inserts the new one, so a clashing save overwrites the old row
            // instead of failing.
            db.insertWithOnConflict(
                "puzzle", null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (startedTransaction) db.setTransactionSuccessful()

            true
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
            false
        } finally {
            if (startedTransaction) db.endTransaction()
        }
    }

    /**
     * Returns the puzzle at zero-based position index among this level's puzzles, oldest
     * creation_time first. For example, with rows created at 10, 20 and 30, index 2 returns the
     * row from 30, while index 3 returns null because LIMIT 3,1 yields no row.
     */
    fun findPuzzleByLevel(difficultyLevel: DifficultyLevel, index: Int): Puzzle? {
        var puzzle: Puzzle? = null
        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM puzzle" +
                    " WHERE level = " + difficultyLevel.id() +
                    " ORDER BY creation_time" +
                    " LIMIT " + index + ",1",
            null
        )
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    puzzle = puzzleFromCursor(cursor)
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return puzzle
    }

    /**
     * Collects every row with this puzzle_id but returns only the first. When no row matches, or
     * the read throws before a row is added, resultList[0] throws IndexOutOfBoundsException, so
     * callers must pass an id that exists.
     */
    fun getPuzzleById(puzzleId: String): Puzzle {
        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM puzzle WHERE puzzle_id = ?",
            arrayOf(puzzleId)
        )
        val resultList = arrayListOf<Puzzle>()
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val puzzle = puzzleFromCursor(cursor)
                        resultList.add(puzzle)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return resultList[0]
    }

    /**
     * Takes the count from the cursor of a SELECT * over the level's rows, and returns 0 when the
     * read throws.
     */
    fun countPuzzlesByLevel(difficultyLevel: DifficultyLevel): Int {
        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM puzzle" +
                    " WHERE level = " + difficultyLevel.id(),
            null
        )
        var resultCount = 0
        try {
            if (cursor != null) {
                resultCount = cursor.count
            }
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return resultCount
    }

    /**
     * Same lookup as findPuzzleByLevel, but the offset first passes through Random.nextInt. Still null
     * when no row sits at the resulting offset.
     */
    fun findRandomPuzzleByLevel(difficultyLevel: DifficultyLevel, puzzleCount: Int): Puzzle? {
        var puzzle: Puzzle? = null
        val db = PuzzleDatabase.getInstance().writableDatabase
        // Random.nextInt(puzzleCount) gives an offset from 0 to puzzleCount - 1 (0..4 for 5). It
        // throws IllegalArgumentException when the count is zero or negative, and because this
        // runs outside the try, that exception reaches the caller.
        val cursor = db.rawQuery(
            "SELECT * FROM puzzle" +
                    " WHERE level = " + difficultyLevel.id() +
                    " ORDER BY creation_time" +
                    " LIMIT " + Random.nextInt(puzzleCount) + ",1",
            null
        )
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    puzzle = puzzleFromCursor(cursor)
                }
            }
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return puzzle
    }

    /**
     * Inserts the whole list in one transaction. Because the database is passed in, insertPuzzle
     * skips its own commit. The first failed row stops the loop and skips
     * setTransactionSuccessful, so endTransaction rolls back every row of the batch. An empty list
     * commits nothing.
     */
    fun insertPuzzles(puzzleList: List<Puzzle>) {
        val database = PuzzleDatabase.getInstance().writableDatabase
        database.beginTransaction()
        try {
            var success = true
            for (puzzle in puzzleList) {
                if (!insertPuzzle(database, puzzle)) {
                    success = false
                    break
                }
            }
            if (success)
                database.setTransactionSuccessful()
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Finds the largest last_modification_time by sorting in descending order and reading the
     * first row. Returns 0 when the table is empty or the read throws.
     */
    fun getLastModificationTime(): Long {
        var lastModified = 0L
        val db = PuzzleDatabase.getInstance().writableDatabase
        val cursor =
            db.rawQuery(
                " select " +
                        "last_modification_time" +
                        " from puzzle order by last_modification_time desc", null
            )
        try {
            if (cursor != null && cursor.moveToFirst()) {
                lastModified = cursor.getLong(
                    cursor.getColumnIndex(
                        "last_modification_time"
                    )
                )
            }
        } catch (e: Exception) {
            LogHelper.logError(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor.close()
        }
        return lastModified
    }
}
