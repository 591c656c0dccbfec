/*
 * Application class that publishes itself through a static instance, starts the Mobile Ads SDK,
 * loads config, keeps a streak of consecutive play days in preferences, and finally loads sounds.
 * The streak logic compares the stored last-play date with now. A stored value of 0 counts as a
 * first launch: it records the theme-selection event and starts the count at 1. Later launches go
 * by the day difference. The instance is assigned before any other setup, so code started from
 * here can already read it.
 */
package com.selrivio.puzzle.sudoku

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import app.analytics.Analytics
import app.config.ConfigLoader
import app.dao.PreferencesDao
import app.popup.DateUtils
import app.sound.SoundManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import java.util.Calendar

class SelriVioApplication : Application() {
    companion object {
        /**
         * lateinit: reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: SelriVioApplication
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this) { initializationStatus ->
            onAdsInitialized(initializationStatus)
        }
        MultiDex.install(this)
        ConfigLoader.load()
        val lastPlayDate = PreferencesDao.getLong(applicationContext,
            "PREF_USER_LAST_PLAY_DATE"
        )
        // A stored date of 0 is treated as no earlier play.
        if (lastPlayDate == 0L) {
            Analytics.logEventWithDetail("ThemeSelected", Theme.THEME_1.code, "new",
                "${Theme.THEME_1.code} new")
            PreferencesDao.putLong(applicationContext,
                "PREF_USER_LAST_PLAY_DATE", Calendar.getInstance().timeInMillis)
            PreferencesDao.putInt(applicationContext,
                "PREF_USER_PLAY_DAYS_COUNT", 1)
        } else {
            val lastDate = Calendar.getInstance()
            lastDate.timeInMillis = lastPlayDate
            val now = Calendar.getInstance()
            var count = PreferencesDao.getInt(applicationContext,
                "PREF_USER_PLAY_DAYS_COUNT", 0)
            val daysBetween = DateUtils.daysBetween(lastDate, now)
            // Exactly one day later continues the streak, while a longer gap restarts it. For
            // example, a count of 4 becomes 5 after 1 day and 1 after 3 days. After 0 days it
            // stays 4.
            if (daysBetween >= 1) count =
                if (daysBetween == 1L) count + 1 else 1
            // Nothing is written on a same-day launch, so the stored date keeps the first launch
            // of each new play day.
            if (daysBetween >= 1) {
                PreferencesDao.putInt(
                    applicationContext,
                    "PREF_USER_PLAY_DAYS_COUNT", count
                )
                PreferencesDao.putLong(
                    applicationContext,
                    "PREF_USER_LAST_PLAY_DATE",
                    Calendar.getInstance().timeInMillis
                )
            }
        }
        SoundManager.loadSounds()
    }

    private fun onAdsInitialized(initializationStatus: InitializationStatus) {}
}
