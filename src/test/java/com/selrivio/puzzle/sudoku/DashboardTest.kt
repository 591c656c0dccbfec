/*
 * Checks the splash screen and the dashboard it leads to. It covers puzzle loading and launch
 * timing, the hint total, the sound setting, the share, store and privacy links, and back-to-exit
 * with and without an interstitial. It also checks that the startup popups stay closed under the
 * shipped config. Each test starts from TestSupport.freshDatabase. Most read their results from
 * PreferencesDao keys or from the intents an activity started.
 */
package com.selrivio.puzzle.sudoku

import android.content.Intent
import android.media.SoundPool
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.dao.PreferencesDao
import app.dao.PuzzleDao
import app.dao.UserPurchaseDao
import app.sound.SoundManager
import app.sound.SoundType
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrivio.puzzle.sudoku.model.DifficultyLevel
import com.selrivio.puzzle.sudoku.model.PausedGame
import com.selrivio.puzzle.sudoku.model.UserPurchase
import com.selrivio.puzzle.sudoku.utils.TextProgressBar
import com.selrivio.puzzle.sudoku.view.DashboardActivity
import com.selrivio.puzzle.sudoku.view.GamePlayActivity
import com.selrivio.puzzle.sudoku.view.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The number of milliseconds in a day, 86400000, used to set stored times a day or two back.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun setUp() = TestSupport.freshDatabase()

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup()

    private fun hints(d: DashboardActivity) = d.findViewById<TextView>(R.id.tvHintCount).text.toString()

    /**
     * Uses reflection to read the sounds the shadowed SoundPool has played, taking SoundManager's
     * static soundPool and ShadowSoundPool's private playedSounds list. The live list is returned,
     * so clearing it resets the count.
     */
    private fun soundPlays(): MutableList<*> {
        val pool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(null)
        val shadow = Shadow.extract<ShadowSoundPool>(pool as SoundPool)
        return ShadowSoundPool::class.java.getDeclaredField("playedSounds").apply { isAccessible = true }.get(shadow) as MutableList<*>
    }

    @Test // Splash with progress, puzzles through the database fallback, dashboard after 1.5 s; first play day.
    fun splashLoadsPuzzlesAndOpensDashboardAfterOneAndAHalfSeconds() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(LauncherActivity::class.java, launch).setup().get()
        var tries = 0
        // Waits up to 250 rounds of 20 ms, about 5 s, for the loader to store EXPERT puzzles,
        // idling each round.
        while (PuzzleDao.countPuzzlesByLevel(DifficultyLevel.EXPERT) == 0 && tries++ < 250) { Thread.sleep(20); TestSupport.idle() }
        DifficultyLevel.values().forEach { assertTrue(it.name, PuzzleDao.countPuzzlesByLevel(it) > 0) }
        assertTrue(PreferencesDao.getBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE"))
        // At 1400 ms after launch the dashboard has not started yet and the bar is between 80 and
        // 99. Another 150 ms passes the 1.5 s mark, and the dashboard starts with the bar at 100.
        TestSupport.idle(1400)
        val progress = splash.findViewById<TextProgressBar>(R.id.splashProgress)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(progress.progress in 80..99)
        TestSupport.idle(150)
        assertEquals(DashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(100, progress.progress)
        assertTrue(splash.isFinishing)
        assertEquals(1, PreferencesDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0))
    }

    @Test // Hint total = stored points + purchased units; one timed hint a day, only below the cap.
    fun hintTotalAddsPurchasedUnitsAndOneTimedHintADay() {
        UserPurchaseDao.insertPurchase(null, UserPurchase("remove_ads", "GPA.dash-${System.nanoTime()}", null,
            "token", 1L, 1, true, false, 5, false))
        // The first load adds one timed hint, so 1 stored point plus the purchase's 5 units shows
        // as 6; a second load on the same day adds nothing.
        assertEquals("6", hints(dashboard().get()))
        assertEquals(1, PreferencesDao.getInt(app, "PREF_HINT_POINTS", 0))
        assertEquals("6", hints(dashboard().get()))
        val yesterday = System.currentTimeMillis() - day
        // Moving the last add time back a day makes the next load renew that time, yet the total
        // stays 6.
        PreferencesDao.putLong(app, "PREF_REWARD_POINTS_ADD_TIME", yesterday)
        assertEquals("6", hints(dashboard().get()))
        assertTrue(PreferencesDao.getLong(app, "PREF_REWARD_POINTS_ADD_TIME") > yesterday)
    }

    @Test // The sound setting is kept, sounds play only when on; the privacy link opens.
    fun settingsKeepSoundChoicePlayOnlyWhenOnAndOpenPrivacyPolicy() {
        val first = dashboard().get()
        first.findViewById<View>(R.id.tvTab3).performClick()
        val popup = first.findViewById<FrameLayout>(R.id.popupView)
        assertEquals(View.VISIBLE, popup.visibility)
        // Sounds played while the dashboard started are dropped, so only plays from here on count.
        soundPlays().clear()
        // This click turns sound off, so the MOVE played next must not sound.
        popup.findViewById<View>(R.id.ivSoundToggle).performClick()
        SoundManager.play(SoundType.MOVE)
        popup.findViewById<View>(R.id.tvPrivacyPolicy).performClick()
        val link = shadowOf(first).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!.endsWith("/policy.html"))
        val again = dashboard().get()
        again.findViewById<View>(R.id.tvTab3).performClick()
        // The setting is still off on a fresh dashboard, so this click turns sound back on;
        // exactly one play is expected across the whole test.
        again.findViewById<View>(R.id.ivSoundToggle).performClick()
        var tries = 0
        // The loop waits up to 2 s for the first recorded play, and the extra 100 ms gives any
        // second play time to appear.
        while (soundPlays().isEmpty() && tries++ < 100) Thread.sleep(20)
        Thread.sleep(100)
        assertEquals(1, soundPlays().size)
    }

    @Test // Share sends the share text as text/plain; More games opens the developer's store page.
    fun shareAndMoreGames() {
        val d = dashboard().get()
        d.findViewById<View>(R.id.ivShare).performClick()
        val share = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(d.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))
        d.findViewById<View>(R.id.tvTab4).performClick()
        val store = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("/store/apps/dev", store.data!!.path)
    }

    @Test // First back shows "press back again", the second exits, through a loaded interstitial if any.
    fun backTwiceExitsThroughAnyLoadedInterstitial() {
        val d = dashboard().get()
        d.onBackPressed()
        assertEquals(d.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(d.isFinishing)
        d.onBackPressed()
        assertTrue(d.isFinishing)
        InterstitialAd.testAd = InterstitialAd()
        val withAd = dashboard().get()
        TestSupport.idle()
        withAd.onBackPressed()
        withAd.onBackPressed()
        // With an interstitial loaded, the second back does not finish the activity at once; it
        // finishes only after the next idle.
        assertFalse(withAd.isFinishing)
        TestSupport.idle()
        assertTrue(withAd.isFinishing)
    }

    @Test // Update check, app-update and more-games popups run to their config decision and stay off.
    fun updateCheckAndUpdateAndMoreGamesPopupsStayOffWithShippedDefaults() {
        // This sets up a repeat launch, first opened two days ago and with a paused game, so each
        // startup check runs far enough to reach its config decision.
        PreferencesDao.putBoolean(app, "PREF_IS_FIRST_APP_LAUNCH", false)
        PreferencesDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", System.currentTimeMillis() - 2 * day)
        PreferencesDao.savePausedGame(app, PausedGame("p1", arrayListOf(), 0, 0L, arrayListOf()))
        val controller = dashboard()
        // Pausing and resuming runs the resume path a second time.
        controller.pause().resume()
        TestSupport.idle(1000)
        val d = controller.get()
        assertNotEquals(View.VISIBLE, d.findViewById<View>(R.id.popupView).visibility)
        // 0 and -1 are the defaults these reads return for a key that was never written, so
        // neither popup recorded a showing.
        assertEquals(0L, PreferencesDao.getLong(app, "pref_inapp_update_popup_shown_time"))
        assertEquals(-1, PreferencesDao.getInt(app, "MORE_GAMES_LAST_INDEX", -1))
        d.findViewById<View>(R.id.tvTab2).performClick()
        assertNotEquals(View.VISIBLE, d.findViewById<View>(R.id.popupView).visibility)
        // With a paused game, tab 2 opens GamePlayActivity directly, with no popup first.
        assertEquals(GamePlayActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
    }
}
