/*
 * Keeps the last accepted tap time per view, shared by every caller, and uses it to drop repeat
 * taps before animating and calling back.
 */
package app.popup

import android.content.Context
import android.os.SystemClock
import android.view.View
import com.selrivio.puzzle.sudoku.model.Callback
import java.util.WeakHashMap

object ViewClickHelper {
    /**
     * Weak keys let views that are otherwise gone drop out of the map.
     */
    private val lastTaps = WeakHashMap<View, Long>()

    /**
     * Plays a short press animation on the view (scaled down and back) and hands the view to the
     * callback. A tap that comes while the view's previous press animation (150 ms) still runs does
     * nothing, so a double tap is handled once.
     */
    fun onViewClicked(view: View, context: Context, callback: Callback) {
        val now = SystemClock.uptimeMillis()
        // Only accepted taps update the time. Taps at 1000, 1100 and 1200 ms run the first and the
        // third: 1100 is only 100 ms after 1000, while 1200 is 200 ms after it.
        if (lastTaps[view]?.let { now - it < 150 } == true) return
        lastTaps[view] = now
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(75)
            .withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(75) }
        callback.call(view)
    }
}
