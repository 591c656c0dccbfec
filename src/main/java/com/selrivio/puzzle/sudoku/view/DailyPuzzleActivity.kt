/*
 * Shows a calendar of daily puzzles bounded by DailyPuzzleManager's first and last dates, marking
 * days with a paused game by one icon and won days by another. Tapping a day makes it selectedDay
 * and shows the resume button only when the DAO holds a paused game for it, a check onResume
 * repeats. Both buttons open GamePlayActivity for the selected day, the resume one adding a resume
 * flag, and only if a day is selected and the manager has a puzzle for it. A banner ad is loaded
 * at creation and follows the activity's pause, resume and destroy.
 */
package com.selrivio.puzzle.sudoku.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.ads.NativeAdHelper
import app.dao.DailyPuzzleDao
import app.popup.FontHelper
import app.popup.LogHelper
import app.popup.ViewClickHelper
import app.puzzle.DailyPuzzleManager
import com.selrivio.puzzle.sudoku.R
import com.selrivio.puzzle.sudoku.model.Callback
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import com.google.android.gms.ads.AdView
import java.util.Calendar
import com.selrivio.puzzle.sudoku.R.id as ViewIds
import app.analytics.Analytics

class DailyPuzzleActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the day the buttons act on; it stays null until a day is tapped whenever today is not
     * playable.
     */
    private var selectedDay: Calendar? = null

    override fun onClick(v: View?) {
        // The clicked view is matched against each button found by id; any other view does
        // nothing.
        if (v == findViewById<Button>(ViewIds.btnNewGameDailyPuzzle)) {
            val btnNewGame: Button = findViewById(ViewIds.btnNewGameDailyPuzzle)
            // The launch logic runs in the callback passed to ViewClickHelper.onViewClicked.
            ViewClickHelper.onViewClicked(btnNewGame, this@DailyPuzzleActivity, object : Callback {

                override fun call(vararg params: Any?) {
                    // No game starts without a selected day that has a puzzle, but the event below
                    // is logged either way.
                    if (selectedDay != null && DailyPuzzleManager.getPuzzleForDate(selectedDay!!) != null) {

                        val intent = Intent(this@DailyPuzzleActivity, GamePlayActivity::class.java)
                        // The date goes as epoch milliseconds, the same key the paused-game
                        // lookups use.
                        intent.putExtra(GamePlayActivity.EXTRA_DAILY_PUZZLE_DATE, selectedDay!!.timeInMillis)
                        startActivity(intent)
                    }

                    Analytics.logEvent("NewGameDailyPuzzle", "DailyPuzzleScreen", "NewGameDailyPuzzle", "NewGameDailyPuzzle")
                }
            })
        } else if (v == findViewById<Button>(ViewIds.btnResumeGameDailyPuzzle)) {
            val btnResumeGame: Button = findViewById(ViewIds.btnResumeGameDailyPuzzle)
            ViewClickHelper.onViewClicked(btnResumeGame, this@DailyPuzzleActivity, object : Callback {

                override fun call(vararg params: Any?) {
                    if (selectedDay != null && DailyPuzzleManager.getPuzzleForDate(selectedDay!!) != null) {

                        val intent = Intent(this@DailyPuzzleActivity, GamePlayActivity::class.java)
                        intent.putExtra(GamePlayActivity.EXTRA_DAILY_PUZZLE_DATE, selectedDay!!.timeInMillis)
                        // This flag is all that sets the resume launch apart from a new game.
                        intent.putExtra(GamePlayActivity.EXTRA_RESUME_GAME, true)
                        startActivity(intent)
                    }

                    Analytics.logEvent("ResumeGameDailyPuzzle", "DailyPuzzleScreen", "ResumeGameDailyPuzzle", "ResumeGameDailyPuzzle")
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daily_puzzle)

        Analytics.logScreen("DailyPuzzleActivity")

        // A banner failure is only logged, so the calendar and buttons still get set up.
        try {
            NativeAdHelper.loadBanner(findViewById(ViewIds.adView), DailyPuzzleActivity::class.java.simpleName)
        }
        catch (e: Exception) {
            LogHelper.logError(DailyPuzzleActivity::class.java.simpleName, e)
        }

        FontHelper.applyTypeface(findViewById(ViewIds.btnNewGameDailyPuzzle), this@DailyPuzzleActivity)
        FontHelper.applyTypeface(findViewById(ViewIds.btnResumeGameDailyPuzzle), this@DailyPuzzleActivity)

        findViewById<Button>(ViewIds.btnNewGameDailyPuzzle).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnResumeGameDailyPuzzle).setOnClickListener(this)

        findViewById<CalendarView>(ViewIds.calendarView).setHeaderColor(resources.getColor(R.color.gray_3))
        findViewById<CalendarView>(ViewIds.calendarView).setHeaderLabelColor(resources.getColor(R.color.black))

        // Today is highlighted only when the manager says it is playable; otherwise the selection
        // is cleared, so neither button launches until a day is tapped.
        selectedDay = DailyPuzzleManager.todayCalendar
        if (DailyPuzzleManager.isPlayableOn(selectedDay!!)) {
            findViewById<CalendarView>(ViewIds.calendarView).setHighlightedDays(listOf(selectedDay!!))
        }
        else {
            selectedDay = null
        }

        // The calendar's range runs from the manager's first date to its last.
        findViewById<CalendarView>(ViewIds.calendarView).setMinimumDate(DailyPuzzleManager.firstDate)
        findViewById<CalendarView>(ViewIds.calendarView).setMaximumDate(DailyPuzzleManager.lastDate)
        // It opens on today when today is playable, else on the last playable date.
        findViewById<CalendarView>(ViewIds.calendarView).setDate(selectedDay ?: DailyPuzzleManager.lastDate)

        // Paused dates get the resume icon and won dates the star; a date in both lists gets two
        // entries.
        val eventDays: MutableList<EventDay> = ArrayList()
        for (date in DailyPuzzleDao.getPausedDates()) {
            eventDays.add(EventDay(date, R.drawable.resume_icon))

            Analytics.logEvent("GameProgressDailyPuzzle", "DailyPuzzleScreen", "GameProgressDailyPuzzle", "GameProgressDailyPuzzle")
        }

        for (date in DailyPuzzleDao.getWonDates()) {
            eventDays.add(EventDay(date, R.drawable.star_icon))

            Analytics.logEvent("SolvedPuzzleDailyPuzzle", "DailyPuzzleScreen", "SolvedPuzzleDailyPuzzle", "SolvedPuzzleDailyPuzzle")
        }

        findViewById<CalendarView>(ViewIds.calendarView).setOnDayClickListener(object : OnDayClickListener { override fun onDayClick(eventDay: EventDay) {
            // Any tapped day becomes the selection, even one without a puzzle; the puzzle check
            // waits until a button is pressed.
            selectedDay = eventDay.calendar

            val pausedGame = DailyPuzzleDao.getPausedGame(selectedDay!!.timeInMillis)
            if(pausedGame != null) {
                findViewById<Button>(ViewIds.btnResumeGameDailyPuzzle).visibility = View.VISIBLE
            }
            else {
                findViewById<Button>(ViewIds.btnResumeGameDailyPuzzle).visibility = View.INVISIBLE
            }
        } })

        findViewById<CalendarView>(ViewIds.calendarView).setEvents(eventDays)

        findViewById<CalendarView>(ViewIds.calendarView).setForwardButtonImage(
            resources.getDrawable(
                R.drawable.forword_arrow
            )
        )
        findViewById<CalendarView>(ViewIds.calendarView).setPreviousButtonImage(
            resources.getDrawable(
                R.drawable.back_arrow
            )
        )
    }

    override fun onDestroy() {
        // The banner is destroyed before the activity itself.
        findViewById<AdView>(ViewIds.adView).destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // The banner pauses before, and resumes after, the activity's own callbacks.
        findViewById<AdView>(ViewIds.adView).pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView>(ViewIds.adView).resume()

        // No day is selected when today's puzzle is not playable
        val day = selectedDay
        val pausedGame = if (day != null) DailyPuzzleDao.getPausedGame(day.timeInMillis) else null
        // Rechecked on every return so the resume button matches what the DAO holds now, for
        // example after coming back from a game.
        if(pausedGame != null) {
            findViewById<Button>(ViewIds.btnResumeGameDailyPuzzle).visibility = View.VISIBLE
        }
        else {
            findViewById<Button>(ViewIds.btnResumeGameDailyPuzzle).visibility = View.INVISIBLE
        }
    }
}
