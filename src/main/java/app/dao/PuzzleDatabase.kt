/*
 * Defines the schema of the app's single SQLite database and hands out one process-wide helper
 * built from the application context. onCreate runs only when the database file does not yet
 * exist. It creates the purchase table (using SQL from UserPurchaseDao), the puzzle table, and the
 * two daily-puzzle tables read and written by DailyPuzzleDao.
 */
package app.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selrivio.puzzle.sudoku.SelriVioApplication

class PuzzleDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Only delegates; after the first open, SQLiteOpenHelper returns its cached connection, so
     * callers share one database object.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(UserPurchaseDao.getCreateTableSql())

        // The UNIQUE puzzle_id constraint with ON CONFLICT REPLACE means inserting an existing
        // puzzle_id deletes the old row and inserts a new one with a fresh auto id.
        db.execSQL(" CREATE TABLE puzzle(puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT,puzzle_id TEXT, puzzle_key TEXT, puzzle_data TEXT, solution TEXT, level INTEGER, status INTEGER, creation_time INTEGER, last_modification_time INTEGER,  UNIQUE (puzzle_id) ON CONFLICT REPLACE);")

        // The UNIQUE date constraint with REPLACE is what keeps at most one paused row per date
        // millis in DailyPuzzleDao.
        db.execSQL(" CREATE TABLE daily_puzzle_paused_game(" +
                "daily_puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "daily_puzzle_date INTEGER," +
                " daily_puzzle_id TEXT," +
                " daily_puzzle_state TEXT," +
                " daily_mistake_count INTEGER," +
                " daily_play_time INTEGER," +
                " daily_move_history TEXT," +
                "  UNIQUE (daily_puzzle_date) ON CONFLICT REPLACE);")

        db.execSQL(
            " CREATE TABLE daily_puzzle_won_game(" +
                    "daily_puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "daily_puzzle_date INTEGER," +
                    " daily_puzzle_id TEXT," +
                    "  UNIQUE (daily_puzzle_date) ON CONFLICT REPLACE);"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        @Volatile
        private var instance: PuzzleDatabase? = null
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, rather than onCreate, on
         * devices that already have the database.
         */
        private const val DATABASE_VERSION = 3

        private const val DATABASE_NAME = "alignitnumpuzdb"

        fun getInstance(): PuzzleDatabase {
            if (instance == null) {
                synchronized(PuzzleDatabase::class.java) {
                    if (instance == null) {
                        instance = PuzzleDatabase(SelriVioApplication.instance)
                    }
                }
            }
            return instance!!
        }
    }
}
