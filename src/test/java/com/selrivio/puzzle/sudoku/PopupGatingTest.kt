/*
 * Checks two startup rules under Robolectric: how the application's onCreate counts distinct play
 * days in preferences, and how DashboardActivity stamps the first-open time and manages its single
 * popup container. Each test starts from TestSupport.freshDatabase. relaunch seeds the last-play
 * date and day count and then reruns onCreate, so each day case can be set up without waiting. The
 * last check pins the time zone to a daylight-saving day and restores it in a finally block, so
 * later tests see the default zone again.
 */
package com.selrivio.puzzle.sudoku

import android.view.View
import app.dao.PreferencesDao
import app.popup.DateUtils
import com.selrivio.puzzle.sudoku.view.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PopupGatingTest {
    private val app get() = RuntimeEnvironment.getApplication() as SelriVioApplication
    /**
     * One day in milliseconds, 86,400,000; the tests move stamps back by multiples of it.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun setUp() = TestSupport.freshDatabase()

    /**
     * Writes the stored date and count first, since onCreate reads them, then returns the count it
     * left behind; for example a stamp from yesterday with count 4 must come back as 5.
     */
    private fun relaunch(lastPlay: Long, count: Int): Int {
        PreferencesDao.putLong(app, "PREF_USER_LAST_PLAY_DATE", lastPlay)
        PreferencesDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", count)
        app.onCreate()
        return PreferencesDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0)
    }

    @Test // Play days: the first launch counts 1, the same day once, the next day +1, a gap resets to 1.
    fun playDaysCountOncePerDayAndResetAfterAGap() {
        val firstLaunch = PreferencesDao.getLong(app, "PREF_USER_LAST_PLAY_DATE")
        assertTrue(firstLaunch > 0)
        assertEquals(1, PreferencesDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0))
        // Relaunching on the same day must leave a seeded count of 3 untouched and keep the
        // original stamp.
        assertEquals(3, relaunch(firstLaunch, 3))
        assertEquals(firstLaunch, PreferencesDao.getLong(app, "PREF_USER_LAST_PLAY_DATE"))
        val yesterday = System.currentTimeMillis() - day
        assertEquals(5, relaunch(yesterday, 4))
        assertTrue(PreferencesDao.getLong(app, "PREF_USER_LAST_PLAY_DATE") > yesterday)
        // Three days back is a gap of more than one day, so the count of 4 falls back to 1.
        assertEquals(1, relaunch(System.currentTimeMillis() - 3 * day, 4))
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // 2021-03-14 has 23 hours there
        // Calendar months count from zero, so 2 is March; noon to noon across that day spans only
        // 23 hours, which a plain millisecond difference divided by day would round down to 0
        // instead of 1.
        val date = { d: Int -> Calendar.getInstance().apply { clear(); set(2021, 2, d, 12, 0) } }
        try { assertEquals(1L, DateUtils.daysBetween(date(14), date(15))) } finally { TimeZone.setDefault(zone) }
    }

    @Test // Startup chain: first-open time stamped once, no popup once its time gates pass, an open popup is kept on resume, back closes it first.
    fun startupPopupsStampFirstOpenOnceAndNeverStack() {
        val first = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val stamp = PreferencesDao.getLong(app, "PREF_FIRST_APP_OPEN_TIME")
        assertTrue(stamp > 0)
        // Moving the stamp two days back shows whether the second launch rewrites it, and puts the
        // first-open time past any gate shorter than two days.
        PreferencesDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", stamp - 2 * day)
        val second = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        TestSupport.idle(1000)
        assertEquals(stamp - 2 * day, PreferencesDao.getLong(app, "PREF_FIRST_APP_OPEN_TIME"))
        assertNotEquals(View.VISIBLE, second.findViewById<View>(R.id.popupView).visibility)
        val d = first.get()
        // Tapping the third tab opens the settings content inside popupView; the pause and resume
        // that follow must not clear it.
        d.findViewById<View>(R.id.tvTab3).performClick()
        first.pause().resume()
        TestSupport.idle(1000)
        val popup = d.findViewById<View>(R.id.popupView)
        assertEquals(View.VISIBLE, popup.visibility)
        assertNotNull(popup.findViewById<View>(R.id.clSettingsPopupRoot))
        d.onBackPressed()
        TestSupport.idle(1000)
        assertNotEquals(View.VISIBLE, popup.visibility)
        // Back must only close the popup: no toast appears and the activity stays open.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(d.isFinishing)
    }
}
