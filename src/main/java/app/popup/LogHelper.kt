package app.popup

import android.util.Log

object LogHelper {

    fun logMessage(tag: String?, message: String) {
        // Debug messages are not written anywhere
    }

    fun logError(tag: String, e: Exception) {
        // The tag and stack trace carry the detail; the message is empty.
        Log.e(tag, "", e)
    }
}
