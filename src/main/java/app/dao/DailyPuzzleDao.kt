/*
 * Stores and reads daily-puzzle progress in two SQLite tables of the shared PuzzleDatabase: one
 * row per paused daily game, keyed by its date in millis, and one row per won day. A paused game
 * is flattened into columns, and its board state and move history are written as Gson JSON text
 * that readPausedGame parses back through the type tokens. Every reader opens a raw cursor, logs
 * and swallows any exception, and closes the cursor in finally, so it returns 0, null or a partial
 * list instead of throwing. The two save methods either write inside a transaction the caller
 * already holds on the passed database, or open and commit their own when given null.
 */
package app.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.popup.LogHelper
import app.puzzle.DailyPuzzleManager
import com.selrivio.puzzle.sudoku.model.DailyPuzzlePausedGame
import com.selrivio.puzzle.sudoku.model.Move
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar

object DailyPuzzleDao {

    // Type tokens used by Gson to deserialize the stored generic lists
    class IntegerListType : TypeToken<ArrayList<Int>>()

    /**
     * Subclassing TypeToken keeps the element type Move available at runtime, so Gson builds Move
     * objects rather than generic maps when parsing the history.
     */
    class MoveListType : TypeToken<ArrayList<Move>>()

    /**
     * Expects the cursor to already sit on a row of daily_puzzle_paused_game and reads each column
     * by name. The JSON columns must keep the shape written by savePausedGame. A Gson parse error
     * is not caught here; it propagates to the catch in getPausedGame.
     */
    private fun readPausedGame(cursor: Cursor): DailyPuzzlePausedGame {
        val puzzleDate = cursor.getLong(cursor.getColumnIndex("daily_puzzle_date"))
        val puzzleId = cursor.getString(cursor.getColumnIndex("daily_puzzle_id"))
        val pausedState: ArrayList<Int> = Gson().fromJson(
            cursor.getString(cursor.getColumnIndex("daily_puzzle_state")),
            IntegerListType().type
        )

        val mistakeCount = cursor.getInt(cursor.getColumnIndex("daily_mistake_count"))
        val gameTime = cursor.getLong(cursor.getColumnIndex("daily_play_time"))
        val moveHistory: ArrayList<Move> =
            Gson().fromJson(
                cursor.getString(cursor.getColumnIndex("daily_move_history")),
                MoveListType().type
            )

        return DailyPuzzlePausedGame(
            puzzleDate,
            puzzleId,
            pausedState,
            mistakeCount,
            gameTime,
            moveHistory
        )
    }

    /**
     * Fetches only the date column and takes the cursor's row count as the number of paused games;
     * a null cursor or any exception gives 0.
     */
    fun getPausedGameCount(): Int {
        val database = PuzzleDatabase.getInstance().writableDatabase
        val query = "SELECT daily_puzzle_date FROM daily_puzzle_paused_game"

        val cursor: Cursor? = database.rawQuery(query, null)
        try {
            return cursor?.count ?: 0
        } catch (exception: Exception) {
            LogHelper.logError(DailyPuzzleDao::class.java.simpleName, exception)
        } finally {
            cursor?.close()
        }
        return 0
    }

    /**
     * Deletes only a row whose stored millis equal puzzleDate exactly, so callers must pass the
     * same value that savePausedGame stored; if no row matches, nothing is deleted and no error is
     * raised.
     */
    fun deletePausedGame(puzzleDate: Long) {
        val database = PuzzleDatabase.getInstance().writableDatabase
        database.execSQL("DELETE FROM daily_puzzle_paused_game WHERE daily_puzzle_date = $puzzleDate")
    }

    /**
     * Because daily_puzzle_date is unique, at most one row can match. The method returns null when
     * there is no row, when moveToFirst fails, or when reading or parsing throws (that case is
     * logged).
     */
    fun getPausedGame(puzzleDate: Long): DailyPuzzlePausedGame? {
        val database = PuzzleDatabase.getInstance().writableDatabase
        val query = "SELECT * FROM daily_puzzle_paused_game WHERE daily_puzzle_date = $puzzleDate"

        val cursor: Cursor? = database.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    return readPausedGame(cursor)
                }
            }
        } catch (exception: Exception) {
            LogHelper.logError(DailyPuzzleDao::class.java.simpleName, exception)
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Maps each stored millis through DailyPuzzleManager.getDayCalendar. There is no ORDER BY, so
     * the order of the list is not specified. If an exception occurs partway, the dates collected
     * so far are still returned.
     */
    fun getPausedDates(): ArrayList<Calendar> {
        val database = PuzzleDatabase.getInstance().writableDatabase
        val query = "SELECT daily_puzzle_date FROM daily_puzzle_paused_game"
        val pausedDates = ArrayList<Calendar>()

        val cursor: Cursor? = database.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val dateInMillis = cursor.getLong(cursor.getColumnIndex("daily_puzzle_date"))
                        pausedDates.add(DailyPuzzleManager.getDayCalendar(dateInMillis))
                    } while (cursor.moveToNext())
                }
            }
        } catch (exception: Exception) {
            LogHelper.logError(DailyPuzzleDao::class.java.simpleName, exception)
        } finally {
            cursor?.close()
        }
        return pausedDates
    }

    /**
     * Works the same way as getPausedDates, but reads the won-game table.
     */
    fun getWonDates(): ArrayList<Calendar> {
        val database = PuzzleDatabase.getInstance().writableDatabase
        val query = "SELECT daily_puzzle_date FROM daily_puzzle_won_game"
        val wonDates = ArrayList<Calendar>()

        val cursor: Cursor? = database.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val dateInMillis = cursor.getLong(cursor.getColumnIndex("daily_puzzle_date"))
                        wonDates.add(DailyPuzzleManager.getDayCalendar(dateInMillis))
                    } while (cursor.moveToNext())
                }
            }
        } catch (exception: Exception) {
            LogHelper.logError(DailyPuzzleDao::class.java.simpleName, exception)
        } finally {
            cursor?.close()
        }
        return wonDates
    }

    /**
     * When database is non-null, the caller owns the transaction: this method neither begins,
     * commits nor ends it, so the row persists only if the caller commits. When database is null,
     * it opens a transaction on the shared instance and marks it successful only after the insert.
     * It ends the transaction in finally, so an exception thrown before setTransactionSuccessful
     * rolls the write back. The method returns false only when an exception reaches the catch.
     */
    fun savePausedGame(database: SQLiteDatabase?, pausedGame: DailyPuzzlePausedGame): Boolean {
        var dbReference = database
        var beginTransaction = false
        if (dbReference == null) {
            dbReference = PuzzleDatabase.getInstance().writableDatabase
            dbReference.beginTransaction()
            beginTransaction = true
        }

        try {
            val values = ContentValues()
            values.put("daily_puzzle_id", pausedGame.puzzleId)
            values.put("daily_puzzle_state", Gson().toJson(pausedGame.pausedState))
            values.put("daily_move_history", Gson().toJson(pausedGame.moveHistory))
            values.put("daily_mistake_count", pausedGame.mistakeCount)
            values.put("daily_puzzle_date", pausedGame.puzzleDate)
            values.put("daily_play_time", pausedGame.gameTime)

            // With CONFLICT_REPLACE and the UNIQUE date constraint, saving again for the same date
            // millis replaces the earlier paused row instead of adding a second one.
            dbReference.insertWithOnConflict("daily_puzzle_paused_game", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            if (beginTransaction) {
                dbReference.setTransactionSuccessful()
            }
        } catch (exception: Exception) {
            LogHelper.logError(DailyPuzzleDao::class.java.simpleName, exception)
            return false
        } finally {
            if (beginTransaction) {
                dbReference.endTransaction()
            }
        }
        return true
    }

    /**
     * Follows the same transaction rule as savePausedGame. The date is stored as
     * puzzleDate.timeInMillis, so uniqueness is on exact millis: two Calendars on the same day
     * with different times of day produce two rows.
     */
    fun saveWonGame(database: SQLiteDatabase?, puzzleId: String, puzzleDate: Calendar): Boolean {
        var dbReference = database
        var beginTransaction = false
        if (dbReference == null) {
            dbReference = PuzzleDatabase.getInstance().writableDatabase
            dbReference.beginTransaction()
            beginTransaction = true
        }

        try {
            val values = ContentValues()
            values.put("daily_puzzle_id", puzzleId)
            values.put("daily_puzzle_date", puzzleDate.timeInMillis)

            dbReference.insertWithOnConflict("daily_puzzle_won_game", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            if (beginTransaction) {
                dbReference.setTransactionSuccessful()
            }
        } catch (exception: Exception) {
            LogHelper.logError(DailyPuzzleDao::class.java.simpleName, exception)
            return false
        } finally {
            if (beginTransaction) {
                dbReference.endTransaction()
            }
        }
        return true
    }
}
