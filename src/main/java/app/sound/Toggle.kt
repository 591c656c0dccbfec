/*
 * On or off state of a feedback setting. SoundManager plays only when the sound setting equals ON.
 */
package app.sound

enum class Toggle(private val id: Int, label: String) {
    ON(1, "ON"),
    OFF(2, "OFF");

    companion object {
        private val byId = HashMap<Int, Toggle>()

        init {
            for (v in values()) {
                byId[v.id] = v
            }
        }
    }
}
