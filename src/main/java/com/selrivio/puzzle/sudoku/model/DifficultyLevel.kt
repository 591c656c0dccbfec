/*
 * Defines four difficulty levels, each with an id, a name and image from app resources, and two
 * reduction numbers. Per-level statistics (start count, win count, no-mistake wins, best and
 * average time) live in preferences under keys ending in the level id. randomPuzzle draws puzzles
 * from PuzzleDao while skipping up to 20 recently served ids stored as JSON. The companion maps
 * ids to levels and stores the selected level. Several no-argument helpers act on that selected
 * level rather than on the receiver, while randomPuzzle and saveGameWonData act on the receiver.
 */
package com.selrivio.puzzle.sudoku.model

import com.selrivio.puzzle.sudoku.SelriVioApplication
import com.selrivio.puzzle.sudoku.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.dao.PreferencesDao
import app.dao.PuzzleDao
import java.lang.reflect.Type

/**
 * The id is what preferences, Puzzle.difficultyLevelId and the companion map use; description is a
 * fixed English label, separate from the resource-based levelName.
 */
enum class DifficultyLevel(private val id: Int, private val description: String) {
    EASY(1, "Easy") {
        override fun levelName(): String {
            return SelriVioApplication.instance.resources.getString(R.string.easy)
        }

        override fun levelDescription(): String {
            return SelriVioApplication.instance.resources.getString(R.string.easy)
        }

        override fun levelImage(): Int {
            return R.drawable.easy_mode
        }

        override fun logicalReduction(): Int {
            return 35
        }

        override fun randomReduction(): Int {
            return 0
        }

        override fun textColor(): Int {
            return R.color.white
        }
    },
    MEDIUM(2, "Medium") {
        override fun levelName(): String {
            return SelriVioApplication.instance.resources.getString(R.string.medium)
        }

        override fun levelDescription(): String {
            return SelriVioApplication.instance.resources.getString(R.string.medium)
        }

        override fun levelImage(): Int {
            return R.drawable.medium_mode
        }

        override fun logicalReduction(): Int {
            return 81
        }

        override fun randomReduction(): Int {
            return 5
        }

        override fun textColor(): Int {
            return R.color.white
        }
    },
    HARD(3, "Hard") {
        override fun levelName(): String {
            return SelriVioApplication.instance.resources.getString(R.string.hard)
        }

        override fun levelDescription(): String {
            return SelriVioApplication.instance.resources.getString(R.string.hard)
        }

        override fun levelImage(): Int {
            return R.drawable.hard_mode
        }

        override fun logicalReduction(): Int {
            return 81
        }

        override fun randomReduction(): Int {
            return 10
        }

        override fun textColor(): Int {
            return R.color.white
        }
    },
    EXPERT(4, "Expert") {
        override fun levelName(): String {
            return SelriVioApplication.instance.resources.getString(R.string.expert)
        }

        override fun levelDescription(): String {
            return SelriVioApplication.instance.resources.getString(R.string.expert)
        }

        override fun levelImage(): Int {
            return R.drawable.hard_mode
        }

        override fun logicalReduction(): Int {
            return 81
        }

        override fun randomReduction(): Int {
            return 15
        }

        override fun textColor(): Int {
            return R.color.white
        }
    };

    fun id(): Int {
        return id
    }

    fun description(): String {
        return description
    }

    abstract fun levelName(): String
    abstract fun levelDescription(): String
    abstract fun logicalReduction(): Int
    abstract fun randomReduction(): Int
    abstract fun levelImage(): Int
    abstract fun textColor(): Int

    /**
     * Reads this level's recent-id list, draws random puzzles until one is not in it, appends that
     * id, trims the list to 20 and saves it back.
     */
    fun randomPuzzle(): Puzzle {
        var puzzle: Puzzle? = null

        // Ids of the most recently served puzzles, so they are not repeated
        val usedPuzzles = PreferencesDao.getString(
            SelriVioApplication.instance,
            "pref_puzzles_used__" + id
        )
        // The TypeToken keeps the ArrayList<String> element type, which Gson needs to rebuild the
        // list from JSON.
        val listType: Type =
            object : TypeToken<ArrayList<String>>() {}.type
        val jsonConverter: Gson = Gson()

        // A missing or blank preference starts an empty history, so the first draw is accepted at
        // once.
        val puzzlesUsed: ArrayList<String> = if (usedPuzzles == null || usedPuzzles.isBlank()) {
            ArrayList()
        } else {
            jsonConverter.fromJson(usedPuzzles, listType)
        }

        // The level's puzzle count is read once and passed to every draw in the loop below.
        val count = PuzzleDao.countPuzzlesByLevel(this)

        // Redraws as long as the drawn id is in the recent list.
        while (puzzle == null || puzzlesUsed.contains(puzzle.id)) {
            puzzle = PuzzleDao.findRandomPuzzleByLevel(this, count)
        }

        // Drops the oldest id before adding, so the list never holds more than 20: with 20 stored,
        // one is removed and the new id makes 20 again.
        if (puzzlesUsed.size >= 20) {
            puzzlesUsed.removeFirst()
        }

        puzzlesUsed.add(puzzle.id!!)

        PreferencesDao.putString(
            SelriVioApplication.instance,
            "pref_puzzles_used__" + id,
            jsonConverter.toJson(puzzlesUsed)
        )
        return puzzle
    }

    /**
     * Reads the selected level's value, not the receiver's; the same holds for the other
     * no-argument statistic getters below.
     */
    fun bestTime(): Long {
        return bestTime(selectedDifficultyLevel())
    }

    /**
     * saveGameWonData and saveBestTime treat a stored 0 as no best time yet.
     */
    fun bestTime(level: DifficultyLevel): Long {
        return PreferencesDao.getLong(
            SelriVioApplication.instance,
            "PREF_LEVEL_BEST_TIME_" + level.id()
        )
    }

    fun avgTime(): Long {
        return avgTime(selectedDifficultyLevel())
    }

    fun avgTime(level: DifficultyLevel): Long {
        return PreferencesDao.getLong(
            SelriVioApplication.instance,
            "PREF_LEVEL_AVERAGE_TIME_" + level.id()
        )
    }

    fun gameStartCount(): Int {
        return gameStartCount(selectedDifficultyLevel())
    }

    fun gameStartCount(level: DifficultyLevel): Int {
        return PreferencesDao.getInt(
            SelriVioApplication.instance,
            "PREF_GAME_START_COUNT_" + level.id(),
            0
        )
    }

    fun winCount(): Int {
        return winCount(selectedDifficultyLevel())
    }

    fun winCount(level: DifficultyLevel): Int {
        return PreferencesDao.getInt(
            SelriVioApplication.instance,
            "PREF_WIN_COUNT_" + level.id(),
            0
        )
    }

    fun winWithNoMistakeCount(): Int {
        return winWithNoMistakeCount(selectedDifficultyLevel())
    }

    fun winWithNoMistakeCount(level: DifficultyLevel): Int {
        return PreferencesDao.getInt(
            SelriVioApplication.instance,
            "PREF_WIN_WITH_NO_MISTAKE_COUNT_" + level.id(),
            0
        )
    }

    /**
     * Returns wins as a percentage of started games. Example: 10 starts, 4 wins and a paused game
     * on this level give 4 * 100 / 9 = 44.44; zero or fewer starts return 0.
     */
    fun winningPercentage(level: DifficultyLevel): Float {
        var gameStartCount = gameStartCount(level)
        val winCount = winCount(level)
        val pausedGame: PausedGame? = PreferencesDao.getPausedGame(SelriVioApplication.instance)
        // A paused game of this level counts as started but not yet finished, so it is left out of
        // the divisor.
        if (pausedGame != null) {
            val puzzle = PuzzleDao.getPuzzleById(pausedGame.puzzleId)
            if (puzzle.difficultyLevelId == level.id) {
                gameStartCount -= 1
            }
        }

        return if (gameStartCount <= 0) 0F else ((winCount * 100).toFloat()) / gameStartCount
    }

    /**
     * Reads and writes this level's win, no-mistake and average values, also for a resumed game
     * whose level is no longer the selected one. It also increments the win count, so
     * increaseWinCount should not be called for the same win.
     */
    fun saveGameWonData(time: Long, mistakeCount: Int) {
        val level = this
        // The incremented count is saved first and then used below as the number of wins the
        // average covers.
        val updatedWinCount = winCount(level) + 1
        PreferencesDao.putInt(
            SelriVioApplication.instance,
            "PREF_WIN_COUNT_" + id(),
            updatedWinCount
        )

        val bestTime = bestTime(this)
        // A stored 0 means no best time yet, so the first win always sets it.
        if (bestTime == 0L || time < bestTime) {
            PreferencesDao.putLong(
                SelriVioApplication.instance,
                "PREF_LEVEL_BEST_TIME_" + id(), time
            )
        }

        if (mistakeCount == 0) {
            val winWithNoMistakeCount =
                winWithNoMistakeCount(level) + 1
            PreferencesDao.putInt(
                SelriVioApplication.instance,
                "PREF_WIN_WITH_NO_MISTAKE_COUNT_" + id(),
                winWithNoMistakeCount
            )
        }

        val avgTime = avgTime(level)
        // Running mean in Long arithmetic, truncating. Example: average 300 over 2 earlier wins
        // plus a time of 420 gives (600 + 420) / 3 = 340.
        val updatedAvgTime = (avgTime * (updatedWinCount - 1) + time) / updatedWinCount
        PreferencesDao.putLong(
            SelriVioApplication.instance,
            "PREF_LEVEL_AVERAGE_TIME_" + id(), updatedAvgTime
        )
    }

    /**
     * Increments the selected level's start count, whatever level the receiver is.
     */
    fun increaseGameStartCount() {
        val level = selectedDifficultyLevel()
        PreferencesDao.putInt(
            SelriVioApplication.instance,
            "PREF_GAME_START_COUNT_" + level.id(),
            gameStartCount(level) + 1
        )
    }

    /**
     * Writes to the selected level's key and compares against the selected level's best time, not
     * the receiver's.
     */
    fun saveBestTime(time: Long) {
        val level = selectedDifficultyLevel()
        if (bestTime() == 0L || time < bestTime()) {
            PreferencesDao.putLong(
                SelriVioApplication.instance,
                "PREF_LEVEL_BEST_TIME_" + level.id(),
                time
            )
        }
    }

    /**
     * Increments the selected level's win count, not the receiver's.
     */
    fun increaseWinCount() {
        val level = selectedDifficultyLevel()
        PreferencesDao.putInt(
            SelriVioApplication.instance,
            "PREF_WIN_COUNT_" + level.id(),
            winCount(level) + 1
        )
    }

    companion object {
        private val levels = HashMap<Int, DifficultyLevel>()
        /**
         * Throws NullPointerException for an id that matches no level.
         */
        fun valueOf(id: Int): DifficultyLevel {
            return levels[id]!!
        }

        /**
         * The stored id falls back to EASY's id as the default value passed to getInt.
         */
        fun selectedDifficultyLevel(): DifficultyLevel {
            return valueOf(
                PreferencesDao.getInt(
                    SelriVioApplication.instance.applicationContext,
                    "PREF_DIFFICULTY_LEVEL_", EASY.id()
                )
            )
        }

        fun setDifficultyLevel(level: DifficultyLevel) {
            PreferencesDao.putInt(
                SelriVioApplication.instance,
                "PREF_DIFFICULTY_LEVEL_", level.id()
            )
        }

        /**
         * Gives the order in which levels are offered to the player.
         */
        fun displayLevels(): List<DifficultyLevel> {
            return listOf(EASY, MEDIUM, HARD, EXPERT)
        }

        /**
         * Companion initialisation runs after all enum constants exist, so values() returns every
         * level here.
         */
        init {
            for (level in values()) {
                levels[level.id] = level
            }
        }
    }
}
