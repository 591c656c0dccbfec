/*
 * Runs the real startup path by hand. It resolves the launcher intent, builds the splash activity
 * and polls until that activity starts another one, then builds the dashboard from the captured
 * intent. It then prints the splash state, the puzzle count for each difficulty level and every
 * visible text on the dashboard, and draws the dashboard window into a PNG. Native graphics mode
 * and the fixed phone-sized qualifiers make that drawing a real image at a fixed screen size.
 */
package com.selrivio.puzzle.sudoku

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dao.PuzzleDao
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.view.DashboardActivity
import com.selrivio.puzzle.sudoku.view.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a phone would (README: `mvn test -Dtest=StartApp`): the launcher activity,
 * the splash until the dashboard opens; prints what the dashboard shows and writes
 * target/dashboard.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(LauncherActivity::class.java, launch).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        // The loop has no limit; each round sleeps 20 ms of real time and runs 50 ms of looper
        // time until the splash has started its next activity.
        while (next == null) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            next = shadowOf(splash).nextStartedActivity
        }
        // Reusing the captured intent hands the dashboard whatever extras the splash put into it.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Splash finished: ${splash.isFinishing}; now showing ${dashboard.javaClass.simpleName}")
        DifficultyLevel.values().forEach {
            println("Puzzles of level ${it.name} in the table: ${PuzzleDao.countPuzzlesByLevel(it)}")
        }
        printTexts(dashboard.window.decorView)
        // Setup and the one-second idle above have measured and laid out the decor view, so its
        // width and height set the bitmap size.
        val root = dashboard.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The parent directory is created first, so the write also works when target does not
        // exist yet.
        val file = File("target/dashboard.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Hidden views and their whole subtrees are skipped, so only text a user would see is
        // printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            // Views without an id print as label; the others print under their resource entry
            // name.
            val name = if (view.id == View.NO_ID) "label" else view.resources.getResourceEntryName(view.id)
            println("  $name: ${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
