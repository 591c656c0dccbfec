/*
 * Plays short game sounds through a single SoundPool, if the user's sound setting is ON.
 * loadSounds must run first: until then every sample id is 0, which matches no loaded sample, so
 * nothing plays. play checks the setting on the calling thread and hands playback to the cached
 * thread pool, where playSound maps the sound type to a sample id.
 */
package app.sound

import android.media.AudioManager
import android.media.SoundPool
import app.popup.LogHelper
import app.popup.ThreadExecutors
import app.storage.UserHelper
import com.selrivio.puzzle.sudoku.SelriVioApplication

object SoundManager {

    private var moveSoundId = 0
    private var winSoundId = 0
    private var loseSoundId = 0
    private var chatSoundId = 0

    /**
     * At most one stream plays at once, on the music stream.
     */
    private val soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
    private fun playSound(soundType: SoundType) {
        try {
            val id = when (soundType) {
                SoundType.MOVE -> {
                    moveSoundId
                }
                SoundType.LOOSE_GAME -> {
                    loseSoundId
                }
                SoundType.WIN_GAME -> {
                    winSoundId
                }
                SoundType.CHAT -> {
                    chatSoundId
                }
                else -> {
                    // BEAT and TICK have no sample of their own and play the chat sound.
                    chatSoundId
                }
            }
            // Both channels play at 0.9 volume, with priority 1, no loop and normal speed.
            soundPool.play(id, 0.9f, 0.9f, 1, 0, 1.0f)
        } catch (e: Exception) {
            LogHelper.logError(SoundManager::class.java.simpleName, e)
        }
    }

    fun play(soundType: SoundType) {

        val isSoundEnabled = UserHelper.getSetting(SelriVioApplication.instance,  FeedbackType.SOUND)
        if (isSoundEnabled == Toggle.ON) {
            try {
                ThreadExecutors.cachedExecutor.execute { playSound(soundType) }
            } catch (e: Exception) {
                LogHelper.logError(SoundManager::class.java.simpleName, e)
            }
        }


        }


    fun loadSounds() {
        // Sample ids are written under the class lock. If any asset fails to open, the loads after
        // it are skipped and their ids keep their old values.
        synchronized(SoundManager::class.java) {
            try {
                winSoundId = SelriVioApplication.instance.assets.openFd("sounds/win_game.mp3").use { soundPool.load(it, 1) }
                loseSoundId = SelriVioApplication.instance.assets.openFd("sounds/lose_game.mp3").use { soundPool.load(it, 1) }
                moveSoundId = SelriVioApplication.instance.assets.openFd("sounds/move.mp3").use { soundPool.load(it, 1) }
                chatSoundId = SelriVioApplication.instance.assets.openFd("sounds/chat.mp3").use { soundPool.load(it, 1) }
                // erase and put are loaded into the pool but their ids are not kept
                SelriVioApplication.instance.assets.openFd("sounds/erase.mp3").use { soundPool.load(it, 1) }
                SelriVioApplication.instance.assets.openFd("sounds/put.mp3").use { soundPool.load(it, 1) }
                moveSoundId = SelriVioApplication.instance.assets.openFd("sounds/move.mp3").use { soundPool.load(it, 1) }
            } catch (e: Exception) {
                LogHelper.logError(SoundManager::class.java.simpleName, e)
            }
        }
    }
}
