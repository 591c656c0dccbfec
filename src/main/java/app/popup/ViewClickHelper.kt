package app.popup

import android.content.Context
import android.view.View
import com.selrivio.puzzle.sudoku.model.Callback

object ViewClickHelper {
    /**
     * Plays a short press animation on the view (scaled down and back) and hands the view to the
     * callback.
     */
    fun onViewClicked(view: View, context: Context, callback: Callback) {
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(75)
            .withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(75) }
        callback.call(view)
    }
}
