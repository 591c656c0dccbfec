/*
 * Sounds callers can ask SoundManager to play. Only MOVE, WIN_GAME, LOOSE_GAME and CHAT map to
 * their own sample there.
 */
package app.sound

enum class SoundType(private val id: Int, label: String) {
    MOVE(1, "Move Piece"),
    WIN_GAME(2, "win Game"),
    LOOSE_GAME(3, "Loose Game"),
    CHAT(4, "Chat"),
    BEAT(5, "beat"),
    TICK(6, "tick");

    companion object {
        private val byId = HashMap<Int, SoundType>()

        init {
            for (v in values()) {
                byId[v.id] = v
            }
        }
    }
}
