// Stand-in for Anko (org.jetbrains.anko, anko-commons), written from the app's callers:
// doAsync, uiThread and Dialog.find only.
package org.jetbrains.anko

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

object BackgroundExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool()
}

/** Runs task on a background thread; a thrown exception is printed, not swallowed. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Posts f(receiver) to the main thread; false when the receiver has been collected. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref)
    else Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}

inline fun <reified T : View> Dialog.find(id: Int): T = findViewById<View>(id) as T
