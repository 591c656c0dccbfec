/*
 * Writes every analytics call as one info line to Logcat under the Analytics tag, and reads or
 * writes named boolean flags through PreferencesDao. The detail, custom and bundle variants all
 * delegate to the two logEvent overloads, and setCurrentScreen delegates to logScreen, so a format
 * change in those few methods reaches every caller. isFlagSet is the same read as getFlag.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.dao.PreferencesDao

/**
 * Events go to the log; no analytics service is used. Flags are kept in PreferencesDao under their
 * own key.
 */
object Analytics {
    private const val TAG = "Analytics"

    /**
     * label defaults to action, so logCustomEvent("n", "c", "a") logs "n c a a".
     */
    fun logEvent(name: String, category: String, action: String, label: String = action) {
        Log.i(TAG, "$name $category $action $label")
    }

    fun logEvent(name: String, bundle: Bundle) {
        Log.i(TAG, "$name $bundle")
    }

    fun logEventWithBundle(name: String, bundle: Bundle) = logEvent(name, bundle)

    fun logEventWithDetail(name: String, category: String, action: String, label: String) =
        logEvent(name, category, action, label)

    fun logCustomEvent(name: String, category: String, action: String) = logEvent(name, category, action)

    fun logScreen(screen: String) {
        Log.i(TAG, "screen $screen")
    }

    fun setCurrentScreen(screen: String) = logScreen(screen)

    fun logSessionStart() {
        Log.i(TAG, "session_start")
    }

    fun getFlag(context: Context, key: String): Boolean = PreferencesDao.getBoolean(context, key)

    fun isFlagSet(context: Context, key: String): Boolean = getFlag(context, key)

    fun setFlag(context: Context, key: String, value: Boolean) = PreferencesDao.putBoolean(context, key, value)
}
