/*
 * Holds a shared fixed-size pool with one thread per available processor. Tasks beyond that count
 * wait in the pool's queue until a thread is free.
 */
package app.popup

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object FixedThreadExecutors {
    private val CORES = Runtime.getRuntime().availableProcessors()

    val ioExecutor: Executor = Executors.newFixedThreadPool(CORES)

    init {
        MainThreadExecutor()
    }

    // Runs tasks on the main thread
    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(runnable: Runnable) {
            handler.post(runnable)
        }
    }
}
