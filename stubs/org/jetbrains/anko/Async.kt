// Stand-in for Anko's background helpers (org.jetbrains.anko: doAsync, uiThread), which no
// registry here serves. Only the members the app calls, written from its callers: the block runs
// on a background thread, and its uiThread parts are posted to Android's main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** The scope of a doAsync block, in which uiThread is available. */
class AnkoAsyncContext internal constructor()

private val backgroundExecutor = Executors.newCachedThreadPool { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

/** Runs [task] on a background thread; an exception it throws is printed by the thread. */
fun Any.doAsync(task: AnkoAsyncContext.() -> Unit) {
    backgroundExecutor.execute { AnkoAsyncContext().task() }
}

/** Runs [f] on the main thread, after the work already queued there. */
fun AnkoAsyncContext.uiThread(f: () -> Unit) {
    // This always posts, even when already on the main thread; Anko's uiThread runs f directly
    // there and skips it once the receiver is gone.
    Handler(Looper.getMainLooper()).post(f)
}
