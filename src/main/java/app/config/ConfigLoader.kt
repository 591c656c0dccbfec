/*
 * Serves each setting as a typed read of one RemoteConfigDefaults key, looked up afresh on every
 * call, so nothing is cached here and load has nothing to prepare before the getters are used.
 * Numeric getters pass their key to getInt or getLong. The three list and map getters go through
 * parse, which turns the key's string into the requested type with Gson.
 */
package app.config

import app.settings.RemoteConfigDefaults
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrivio.puzzle.sudoku.model.MoreGameHolder

/**
 * Config values, read from RemoteConfigDefaults, the only config source. JSON-valued keys are
 * parsed with Gson; their empty default gives null.
 */
object ConfigLoader {
    fun load() {}

    fun getRewardCap(): Int = RemoteConfigDefaults.getInt("max_hint_reward_points_for_home_load")

    /**
     * getRewardAmount and timedRewardHints read the same key, so they always return the same
     * value.
     */
    fun getRewardAmount(): Long = RemoteConfigDefaults.getLong("daily_reward_points")

    fun getLongValue(key: String): Long = RemoteConfigDefaults.getLong(key)

    fun defaultProductUnit(): Long = RemoteConfigDefaults.getLong("remove_ads_purchase_bonus_hints")

    /**
     * For this map type Gson turns the JSON object's string keys into Int, so a key "3" becomes 3.
     */
    fun moreGamesMap(): Map<Int, MoreGameHolder>? = parse("more_games", object : TypeToken<Map<Int, MoreGameHolder>>() {})

    fun moreGamesOrder(): List<Int>? = parse("more_games_order", object : TypeToken<List<Int>>() {})

    fun sectionMap(): Map<Int, Int>? = parse("min_supported_app_version_map", object : TypeToken<Map<Int, Int>>() {})

    fun appUpdateVersion(): Int = RemoteConfigDefaults.getInt("in_app_update_targeted_app_version")

    fun appUpdateMaxRetries(): Int = RemoteConfigDefaults.getInt("in_app_update_retry_count")

    fun purchaseQueryIntervalDays(): Int = RemoteConfigDefaults.getInt("refresh_user_purchase_cutoff_days")

    fun adRewardHints(): Long = RemoteConfigDefaults.getLong("home_video_hint_reward_points")

    fun premiumRewardHints(): Long = RemoteConfigDefaults.getLong("video_reward_points")

    fun dailyRewardHints(): Long = RemoteConfigDefaults.getLong("daily_hint_reward_points")

    fun timedRewardHints(): Long = RemoteConfigDefaults.getLong("daily_reward_points")

    fun getRewardHintCount(): Long = RemoteConfigDefaults.getLong("game_play_video_hint_reward_points")

    // Gson gives null for an empty string.
    private fun <T> parse(key: String, type: TypeToken<T>): T? = Gson().fromJson(RemoteConfigDefaults.getString(key), type.type)
}
