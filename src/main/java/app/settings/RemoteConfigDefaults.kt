/*
 * Holds fallback values for remote config keys in a map that the object's init block fills once,
 * and reads them back by key through typed getters. The getters cast without checks. A missing key
 * gives null and the cast throws, and a key stored as another type throws ClassCastException.
 */
package app.settings

object RemoteConfigDefaults {
    private val map = HashMap<String, Any>()

    init {
        map["more_games"] = ""
        map["more_games_order"] = ""
        map["rate_popup_puzzle_wins"] = 3
        map["video_reward_points"] = 1
        map["daily_undo_reward_points"] = 1
        map["daily_hint_reward_points"] = 1
        map["game_play_video_undo_reward_points"] = 1
        map["game_play_video_hint_reward_points"] = 1
        map["home_video_undo_reward_points"] = 1
        map["home_video_hint_reward_points"] = 1
        map["max_undo_reward_points_for_home_load"] = 1
        map["max_hint_reward_points_for_home_load"] = 1
        map["max_undo_reward_points"] = 9
        map["max_hint_reward_points"] = 6
        map["daily_reward_points"] = 1
        map["remove_ads_purchase_bonus_hints"] = 5
        map["in_app_review_cut_off_days"] = 15
        map["in_app_review_enabled_v2"] = false
        map["in_app_update_targeted_app_version"] = 0
        map["in_app_update_retry_count"] = 4
        map["min_supported_app_version_map"] = ""
        // Kept as a string that holds a bracketed list, so it is read through getString and the
        // caller parses it.
        map["puzzle_count_for_ad_list"] = "[3,2,2,1,1]"
        map["is_rematch_supported"] = true
        map["show_qureka"] = true
        map["refresh_user_purchase_cutoff_days"] = 2
        // 1000 * 60 * 60 = 3,600,000 milliseconds, or one hour. It is stored as Int, so it must be
        // read with getInt or getLong, not as a Long cast.
        map["user_purchase_upsync_time"] = 1000 * 60 * 60
    }

    fun getInt(key: String): Int {
        return get(key) as Int
    }

    /**
     * Only widens a stored Int. A value stored directly as a Long would fail the Int cast.
     */
    fun getLong(key: String): Long {
        return (get(key) as Int).toLong()
    }

    fun getString(key: String): String {
        return get(key) as String
    }

    private fun get(key: String): Any? {
        return map[key]
    }
}
