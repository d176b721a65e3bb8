/*
 * Runs on each animator frame and turns the animated fraction into a partial route that ends at an
 * interpolated head. Updates are throttled to one every 33 ms. The segment cursor and frame clock
 * are shared refs created for each animation, so the cursor moves from where the last frame left
 * it instead of searching from the start.
 */
package app.map.route

import android.animation.ValueAnimator
import android.os.SystemClock
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref
import kotlin.math.min

class PathAnimationListener(
    private val frameClock: Ref.LongRef,
    private val totalDistance: Double,
    private val segmentCursor: Ref.IntRef,
    private val points: ArrayList<LatLng>,
    private val cumulativeDistances: DoubleArray,
    private val step: Int,
    animator: ValueAnimator,
    private val onProgress: z4.o_2
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val nowMs = SystemClock.uptimeMillis()
        // For example, an update 20 ms after the last drawn frame is skipped.
        if (nowMs - frameClock.element < 33L) return
        frameClock.element = nowMs

        val progress = animator.animatedValue as Float
        val traveled = progress * totalDistance

        // The two loops keep cumulative[c-1] < traveled <= cumulative[c] and stop at the first and
        // last segment.
        while (segmentCursor.element < points.size - 1 &&
            cumulativeDistances[segmentCursor.element] < traveled) segmentCursor.element++
        while (segmentCursor.element > 1 &&
            cumulativeDistances[segmentCursor.element - 1] >= traveled) segmentCursor.element--

        val segEnd = segmentCursor.element
        val segSpan = cumulativeDistances[segEnd] - cumulativeDistances[segEnd - 1]
        // The 0.001 floor avoids dividing by zero on duplicate points. For example, with
        // cumulative [0, 100, 250] and traveled 175, the segment ends at 2 and the ratio is 75/150
        // = 0.5.
        val ratio = ((traveled - cumulativeDistances[segEnd - 1]) /
            (if (segSpan < 0.001) 0.001 else segSpan)).coerceIn(0.0, 1.0)
        val a = points[segEnd - 1]
        val b = points[segEnd]
        val head = LatLng(
            a.latitude  + (b.latitude  - a.latitude)  * ratio,
            a.longitude + (b.longitude - a.longitude) * ratio
        )

        val pathSize = min(segEnd, 300)
        val slice = ArrayList<LatLng>(pathSize + 2)
        var i = 0
        // The slice takes every step-th point before segEnd, then segEnd-1 if it was skipped. For
        // example, with step 3 and segEnd 8 it takes 0, 3, 6 and 7, then the head.
        while (i < segEnd) { slice.add(points[i]); i += step }
        if ((segEnd - 1) % step != 0) slice.add(points[segEnd - 1])
        slice.add(head)

        // Cancelling on failure sets RouteAnimationListener's flag, so the full route is not
        // drawn.
        runCatching { onProgress.b(slice) }
            .onFailure { animator.cancel() }
    }
}
