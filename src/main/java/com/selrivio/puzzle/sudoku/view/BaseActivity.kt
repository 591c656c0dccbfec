/*
 * Base for screens that locks them to portrait and keeps the navigation bar hidden in sticky
 * immersive mode. It hides the bar when the window first gains focus, or later when no hide is
 * pending, and after a qualifying visibility change it posts a hide three seconds later, with
 * hideScheduled keeping to one such post at a time.
 */
package com.selrivio.puzzle.sudoku.view

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    private var focusPending = true
    private var hideScheduled = false
    private fun hideSystemUi() {
        // On versions before KITKAT nothing is hidden and only the flag is reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // Resetting lets the next visibility change schedule a hide again.
        hideScheduled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val decorView: View = window.decorView

            decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    if (!hideScheduled) {
                        hideScheduled = true

                        val delayMillis = 3000L
                        decorView.postDelayed({
                            hideSystemUi()
                        }, delayMillis)
                    }
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && (focusPending || !hideScheduled)) {
            focusPending = false
            hideSystemUi()
        }
    }
}
