/*
 * Wraps one private SharedPreferences file, named by PREF_TABLE, in typed getters and setters that
 * log and swallow exceptions and return a fallback value on failure. The in-progress regular game
 * is kept as a single Gson JSON string under the key PREF_PAUSED_GAME. savePausedGame writes that
 * string (null clears it), getPausedGame parses it back, and hasPausedGame only checks whether
 * parsing yields an object. Writes go through apply, so the in-memory preferences change at once
 * while the disk write is queued asynchronously.
 */
package app.dao

import android.content.Context
import app.popup.LogHelper
import com.selrivio.puzzle.sudoku.model.PausedGame
import com.google.gson.Gson

object PreferencesDao {

    private const val PREF_TABLE = "pref_table"

    /**
     * Returns true only if the stored text parses to a non-null PausedGame; a missing key, an
     * empty string or malformed JSON all give false.
     */
    fun hasPausedGame(context: Context): Boolean {
        return getPausedGame(context) != null
    }

    /**
     * A missing key reads as false.
     */
    fun getBoolean(context: Context, key: String): Boolean {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            return preferences.getBoolean(key, false)
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
        return false
    }

    /**
     * Both a missing key and a failure yield defaultValue.
     */
    fun getBooleanOrDefault(context: Context, key: String, defaultValue: Boolean): Boolean {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            return preferences.getBoolean(key, defaultValue)
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
        return defaultValue
    }

    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            return preferences.getInt(key, defaultValue)
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
        return 0
    }

    /**
     * A missing key or a failure yields 0.
     */
    fun getLong(context: Context, key: String): Long {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            return preferences.getLong(key, 0)
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
        return 0
    }

    /**
     * An absent key yields an empty string rather than null. Callers such as getPausedGame rely on
     * Gson turning that empty string into null.
     */
    fun getString(context: Context, key: String): String? {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            return preferences.getString(key, "")
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
        return ""
    }

    /**
     * When nothing is saved, the empty string from getString makes Gson return null. Malformed
     * JSON throws inside Gson, which is logged here, and the method also returns null.
     */
    fun getPausedGame(context: Context): PausedGame? {
        try {
            val pausedGameString = getString(context, "PREF_PAUSED_GAME")
            return Gson().fromJson(pausedGameString, PausedGame::class.java)
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
        return null
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putBoolean(key, value)
            editor.apply()
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
    }

    fun putInt(context: Context, key: String, value: Int) {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putInt(key, value)
            editor.apply()
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
    }

    fun putLong(context: Context, key: String, value: Long) {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putLong(key, value)
            editor.apply()
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
    }

    /**
     * Under the SharedPreferences contract, putting a null value removes the key, which is how a
     * saved game gets cleared.
     */
    fun putString(context: Context, key: String, value: String?) {
        try {
            val preferences = context.getSharedPreferences(PREF_TABLE, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString(key, value)
            editor.apply()
        } catch (exception: Exception) {
            LogHelper.logError(PreferencesDao::class.java.simpleName, exception)
        }
    }

    /**
     * A non-null game is serialized whole, so PausedGame's fields must stay parseable by
     * getPausedGame. A null game removes the key, and hasPausedGame then returns false.
     */
    fun savePausedGame(context: Context, pausedGame: PausedGame?) {
        val pausedGameString = if (pausedGame != null) Gson().toJson(
            pausedGame
        ) else null
        putString(context, "PREF_PAUSED_GAME", pausedGameString)
    }
}
