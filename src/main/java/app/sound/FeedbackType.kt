/*
 * Kinds of feedback a user setting can switch, each with a numeric id that the companion indexes
 * in byId.
 */
package app.sound

enum class FeedbackType(private val id: Int, label: String) {
    SOUND(1, "Sound"),
    VIBRATION(2, "Vibration");

    companion object {
        private val byId = HashMap<Int, FeedbackType>()

        init {
            for (v in values()) {
                byId[v.id] = v
            }
        }
    }
}
