/*
 * Tied to the popup's shrink animator, it leaves the popup's views on screen for the whole shrink
 * and clears them only in onAnimationEnd.
 */
package app.popup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * When the popup's shrink ends, the container is emptied and made INVISIBLE, as
 * PopupHelper.dismissPopup does without animation.
 */
class PopupHideListener(private val container: ViewGroup) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        container.removeAllViews()
        container.visibility = View.INVISIBLE
    }
}
