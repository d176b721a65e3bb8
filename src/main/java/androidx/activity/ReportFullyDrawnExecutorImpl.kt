package androidx.activity

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import java.util.concurrent.Executor

/**
 * Runs an action given to execute on the next draw of the window's decor view.
 */
class ReportFullyDrawnExecutorImpl(@JvmField val activity: ComponentActivity) : ViewTreeObserver.OnDrawListener, Runnable, Executor {

    @JvmField
    var currentRunnable: Runnable? = null

    @JvmField
    var onDrawScheduled = false

    // Stop listening for draws once this time has passed without a pending action.
    @JvmField
    val endWatchTimeMillis: Long = SystemClock.uptimeMillis() + 10000


    /**
     * onDrawScheduled records whether the draw listener is attached, so it is added at most once.
     */
    fun viewCreated(view: View) {
        if (!onDrawScheduled) {
            onDrawScheduled = true
            view.viewTreeObserver.addOnDrawListener(this)
        }
    }

    override fun execute(runnable: Runnable) {
        // Only one action is held at a time. A second call before a draw replaces the first.
        currentRunnable = runnable
        val decorView = activity.window.decorView
        if (onDrawScheduled) {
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
        val action = currentRunnable
        if (action != null) {
            action.run()
            currentRunnable = null
            val state = activity.fullyDrawnReporter.value
            var isFullyDrawn = false
            synchronized(state.lock) { isFullyDrawn = state.reportedFullyDrawn }
            if (isFullyDrawn) {
                onDrawScheduled = false
                // Removal is posted rather than done here, because the draw listener cannot be
                // removed from inside onDraw.
                activity.window.decorView.post(this)
            }
        } else if (SystemClock.uptimeMillis() > endWatchTimeMillis) {
            onDrawScheduled = false
            activity.window.decorView.post(this)
        }
    }

    // Removes this draw listener from the decor view.
    override fun run() {
        activity.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }
}
