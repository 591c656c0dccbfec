/*
 * Maps calendar days to daily puzzles and keeps daily play statistics in preferences. Every day
 * value is normalized to midnight through clearTime, so comparisons of timeInMillis work at day
 * granularity. getPuzzleForDate picks a difficulty and an index from the day's distance to
 * lastDate. DailyGame writes the stats through incrementGameStartCount and recordWin.
 */
package app.puzzle

import com.selrivio.puzzle.sudoku.SelriVioApplication
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.model.Puzzle
import app.dao.DailyPuzzleDao
import app.dao.PreferencesDao
import app.dao.PuzzleDao
import app.popup.DateUtils
import java.util.Calendar

object DailyPuzzleManager {

    // Makes the calendar recompute its time from the fields set so far
    private fun computeTime(calendar: Calendar) {
        calendar.timeInMillis
    }

    /**
     * Sets the time fields to their minimums, which is midnight of the same day, then forces
     * recomputation.
     */
    private fun clearTime(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE))
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND))
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND))
        computeTime(calendar)
    }

    val lastDate: Calendar
        get() {
            val calendar = Calendar.getInstance()
            clearTime(calendar)
            // Today is the last day unless the year is past the fixed cutoff. In that case the
            // last day is clamped to a fixed day, keeping in mind that Calendar months are
            // zero-based.
            if (calendar[Calendar.YEAR] > 2022) {
                calendar[2022, 11] = 31
                computeTime(calendar)
            }
            return calendar
        }

    val firstDate: Calendar
        get() {
            val calendar = Calendar.getInstance()
            clearTime(calendar)
            calendar[2021, 0] = 1
            computeTime(calendar)
            return calendar
        }

    val todayCalendar: Calendar
        get() {
            val calendar = Calendar.getInstance()
            clearTime(calendar)
            return calendar
        }

    val wonCount: Int
        get() = PreferencesDao.getInt(SelriVioApplication.instance, "PREF_WIN_COUNT__daily", 0)

    val winCountWithoutMistake: Int
        get() = PreferencesDao.getInt(SelriVioApplication.instance, "PREF_WIN_WITH_NO_MISTAKE_COUNT__daily", 0)

    val gameStartCount: Int
        get() = PreferencesDao.getInt(SelriVioApplication.instance, "PREF_GAME_START_COUNT__daily", 0)

    val winPercentage: Float
        get() {
            val totalGamesPlayed = gameStartCount
            val wonGames = wonCount
            val finishedGames = totalGamesPlayed - DailyPuzzleDao.getPausedGameCount()
            // Games still paused are not counted as finished. For example, 10 starts, 2 paused and
            // 6 wins give 6 * 100 / 8 = 75.0. Zero or fewer finished games yield 0.
            return if (finishedGames <= 0) 0f else ((wonGames * 100).toFloat() / finishedGames)
        }

    val bestTimeMillis: Long
        get() = PreferencesDao.getLong(SelriVioApplication.instance, "PREF_LEVEL_BEST_TIME__daily")

    val avgTime: Long
        get() = PreferencesDao.getLong(SelriVioApplication.instance, "PREF_LEVEL_AVERAGE_TIME__daily")

    fun incrementGameStartCount() {
        PreferencesDao.putInt(SelriVioApplication.instance, "PREF_GAME_START_COUNT__daily", gameStartCount + 1)
    }

    fun getDayCalendar(time: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // Reading the time before clearTime applies the new millis before any fields are changed.
        computeTime(calendar)
        clearTime(calendar)
        return calendar
    }

    fun isPlayableOn(date: Calendar): Boolean {
        val validDay = getDayCalendar(date.timeInMillis)
        val firstDay = firstDate
        val lastDay = lastDate
        // Both ends of the range are inclusive.
        return validDay.timeInMillis <= lastDay.timeInMillis && validDay.timeInMillis >= firstDay.timeInMillis
    }

    fun getPuzzleForDate(date: Calendar): Puzzle? {
        val validDay = getDayCalendar(date.timeInMillis)
        val firstDay = firstDate
        val lastDay = lastDate
        // Days outside the range give null.
        if (validDay.timeInMillis > lastDay.timeInMillis || validDay.timeInMillis < firstDay.timeInMillis) return null
        val days = DateUtils.daysBetween(validDay, lastDay).toInt()
        val levelMap = arrayOf(
                DifficultyLevel.MEDIUM,
                DifficultyLevel.EASY,
                DifficultyLevel.MEDIUM,
                DifficultyLevel.EASY,
                DifficultyLevel.MEDIUM,
                DifficultyLevel.HARD,
                DifficultyLevel.MEDIUM,
                DifficultyLevel.EXPERT,
                DifficultyLevel.MEDIUM,
                DifficultyLevel.EASY
        )
        // days % 10 picks both the level and the position formula. For example, days 23 gives
        // index 3, EASY, and position 23 * 3 / 10 + 2 = 8.
        val level = levelMap[days % 10]
        var position = when (days % 10) {
            1 -> days * 3 / 10 + 1
            3 -> days * 3 / 10 + 2
            5 -> days / 10 + 1
            7 -> days / 10 + 1
            9 -> days * 3 / 10 + 1
            else -> days / 2
        }

        // Folds the position into the index range of the stored puzzles
        loop@ while (true) {
            var limit = 400
            var repeat = 1
            // Trace with 650: the first pass subtracts 400 to give 250, and sets limit 200 and
            // repeat 2. The second pass subtracts 200 to give 50 and sets limit 133. The loop then
            // ends and 50 * 2 gives 100. A position under 400 passes through unchanged.
            while (position >= limit) {
                if (repeat != 1) {
                    if (repeat != 2) {
                        position -= 133
                        continue@loop
                    }
                    position -= 200
                    limit = 133
                } else {
                    position -= 400
                    limit = 200
                }
                repeat = 2
            }
            position *= repeat
            // Results of 400 or more are wrapped below 400.
            if (position >= 400) position %= 400
            return PuzzleDao.findPuzzleByLevel(level, position)
        }
    }

    fun recordWin(gameTime: Long, mistakeCount: Int) {
        val noOfWonGames = wonCount + 1
        PreferencesDao.putInt(SelriVioApplication.instance, "PREF_WIN_COUNT__daily", noOfWonGames)
        val currentBest = bestTimeMillis
        // A stored best of 0 means there is no best yet.
        if (currentBest == 0L || gameTime < currentBest) {
            PreferencesDao.putLong(SelriVioApplication.instance, "PREF_LEVEL_BEST_TIME__daily", gameTime)
        }

        if (mistakeCount == 0) {
            PreferencesDao.putInt(
                SelriVioApplication.instance,
                "PREF_WIN_WITH_NO_MISTAKE_COUNT__daily",
                winCountWithoutMistake + 1
            )
        }
        // Keeps a running mean with integer division. For example, an old average of 300000 and a
        // third win of 150000 give (600000 + 150000) / 3 = 250000.
        val average = (avgTime * (noOfWonGames - 1) + gameTime) / noOfWonGames
        PreferencesDao.putLong(SelriVioApplication.instance, "PREF_LEVEL_AVERAGE_TIME__daily", average)
    }
}
