package androidx.activity

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import java.util.concurrent.Executor

/**
 * Runs an action given to execute on the next draw of the window's decor view.
 */
class o_2(@JvmField val d: ComponentActivity) : ViewTreeObserver.OnDrawListener, Runnable, Executor {

    @JvmField
    var b: Runnable? = null

    @JvmField
    var c = false

    // Stop listening for draws once this time has passed without a pending action.
    @JvmField
    val a: Long = SystemClock.uptimeMillis() + 10000


    /**
     * c records whether the draw listener is attached, so it is added at most once.
     */
    fun a(view: View) {
        if (!c) {
            c = true
            view.viewTreeObserver.addOnDrawListener(this)
        }
    }

    override fun execute(runnable: Runnable) {
        // Only one action is held at a time. A second call before a draw replaces the first.
        b = runnable
        val decorView = d.window.decorView
        if (c) {
            // invalidate must be called on the main thread, so postInvalidate is used on any other
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate()
            } else {
                decorView.postInvalidate()
            }
        } else {
            decorView.postOnAnimation(n(this, 0))
        }
    }

    override fun onDraw() {
        // Run the pending action on the first draw after it was set.
        val action = b
        if (action != null) {
            action.run()
            b = null
            val state = d.k_3.value as t_2
            var isFullyDrawn = false
            synchronized(state.b) { isFullyDrawn = state.c }
            if (isFullyDrawn) {
                c = false
                // Removal is posted rather than done here, because the draw listener cannot be
                // removed from inside onDraw.
                d.window.decorView.post(this)
            }
        } else if (SystemClock.uptimeMillis() > a) {
            c = false
            d.window.decorView.post(this)
        }
    }

    // Removes this draw listener from the decor view.
    override fun run() {
        d.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }
}
