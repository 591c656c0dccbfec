/*
 * Splash screen that starts loading puzzles on a background executor, fills a progress bar over
 * 1500 ms, then opens DashboardActivity and closes itself. A CountDownTimer drives the fill;
 * onPause cancels it and onResume builds a new one for only the time not yet used, as tracked in
 * elapsedMs, so a pause does not restart the fill from zero.
 */
package com.selrivio.puzzle.sudoku.view

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.utils.TextProgressBar
import app.dao.PreferencesDao
import app.popup.DeviceUtils
import app.popup.ThreadExecutors
import app.storage.UserHelper
import com.selrivio.puzzle.sudoku.R.id as ViewIds

class LauncherActivity : BaseActivity() {
    private var splashTimer: CountDownTimer? = null
    private var isPaused = false
    private var elapsedMs = 0
    private val splashDurationMs = 1500

    private fun loadDefaultPuzzles() {
        // A stored preference flag chooses between loading puzzles from the database and loading
        // the default set; onCreate runs this on ThreadExecutors.cachedExecutor, off the main
        // thread.
        if (PreferencesDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE")) {
            UserHelper.loadPuzzlesFromDatabase(false)
        } else {
            UserHelper.loadDefaultPuzzles(this)
        }
    }

    private fun runDefaultPuzzleSetup() {
        loadDefaultPuzzles()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Started again from the launcher while the task already exists: close this extra instance
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action != null && intent.action == Intent.ACTION_MAIN
        ) {
            finish()
            return
        }

        setContentView(R.layout.activity_splash)

        // Passes the launch intent to onNewIntent, which stores it with setIntent.
        onNewIntent(intent)
        ThreadExecutors.cachedExecutor.execute { runDefaultPuzzleSetup() }

        // The carrier image is shown only for the two listed carrierMcc values; otherwise it is
        // INVISIBLE, hidden but still taking layout space.
        if (DeviceUtils.carrierMcc == "404" || DeviceUtils.carrierMcc == "405") {
            findViewById<ImageView>(ViewIds.carrierImage).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.carrierImage).visibility = View.INVISIBLE
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()

        splashTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()

        if (!isPaused) {
            splashTimer = object : CountDownTimer((splashDurationMs - elapsedMs).toLong(), 50) {

                override fun onTick(millisUntilFinished: Long) {
                    elapsedMs = (splashDurationMs - millisUntilFinished).toInt()
                    // Progress runs from 0 to 100 because 1500 divided by 15 is 100, so after 750
                    // ms it reads 50. If a pause leaves elapsedMs at 600, the new timer lasts 900
                    // ms and its ticks carry on from 600.
                    findViewById<TextProgressBar>(ViewIds.splashProgress).setProgress(elapsedMs / 15)
                }

                override fun onFinish() {
                    findViewById<TextProgressBar>(ViewIds.splashProgress).setProgress(100)
                    elapsedMs = splashDurationMs

                    val intent = Intent(this@LauncherActivity, DashboardActivity::class.java)
                    startActivity(intent)
                    // Finishing removes the splash from the back stack, so Back from the dashboard
                    // does not return to it.
                    finish()
                }
            }.start()
        }
    }
}
