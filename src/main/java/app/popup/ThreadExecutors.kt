/*
 * Offers two executors. mainExecutor posts each task to the main thread's looper. cachedExecutor
 * starts threads as needed and reuses idle ones, so short background tasks do not block the
 * caller.
 */
package app.popup

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadExecutors {

    val mainExecutor : Executor = MainHandlerExecutor()
    val cachedExecutor : ExecutorService  = Executors.newCachedThreadPool()

    // Runs tasks on the main thread
    private class MainHandlerExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(runnable: Runnable) {
            handler.post(runnable)
        }
    }
}
