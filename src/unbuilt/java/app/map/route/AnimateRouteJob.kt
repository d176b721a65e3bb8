/*
 * Replaces a route's stored points with a new list and starts an animation that draws the route
 * growing along its length. It cancels any earlier animator stored under the same routeId and
 * computes cumulative distances between points. It then starts a ValueAnimator:
 * PathAnimationListener redraws the partial path on each frame, and RouteAnimationListener clears
 * the animator entry and draws the whole route when the animation ends. The continuation gets null
 * right after the animator starts, not when drawing finishes.
 */
package app.map.route

import android.animation.ValueAnimator
import android.location.Location
import android.view.animation.DecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

class AnimateRouteJob(
    private val map: MapState,
    private val routeId: String,
    private val route: EventPayload,
    private val points: ArrayList<LatLng>,
    private val continuation: AnalyticsSender,
    private val duration: Long
) {
    suspend fun run() {
        val r = route
        val rp = r.points
        // Cancelling first stops two animators from drawing the same route at once.
        val bg = map.animators.remove(routeId); bg?.cancel()
        val holder = r.holder
        rp.clear(); rp.addAll(points)
        // With fewer than two points there is no segment to interpolate, so the points are handed
        // over at once.
        if (holder == null || points.size < 2) { holder?.b(points); continuation(null); return }
        val cumulative = DoubleArray(points.size)
        for (i in 1 until points.size) {
            val res = FloatArray(1)
            Location.distanceBetween(points[i-1].latitude, points[i-1].longitude, points[i].latitude, points[i].longitude, res)
            cumulative[i] = cumulative[i-1] + res[0]
        }
        // The floor of 1.0 keeps the progress-to-distance scale nonzero when every point
        // coincides.
        val totalDistance = cumulative.last().coerceAtLeast(1.0)
        // Keeps each drawn frame at roughly 300 points or fewer.
        val step = ((points.size + 299) / 300).coerceAtLeast(1)
        val segmentCursor = Ref.IntRef().apply { element = 1 }
        val frameClock = Ref.LongRef()
        val cancelled = Ref.BooleanRef()
        // The first frame starts as a zero-length path at the first point.
        holder.b(listOf(points[0], points[0]))
        ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = this@AnimateRouteJob.duration; interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener(PathAnimationListener(frameClock, totalDistance, segmentCursor, points, cumulative, step, this, holder))
            addListener(RouteAnimationListener(cancelled, map, routeId, holder, points))
            map.animators[routeId] = this; start()
        }
        continuation(null)
    }
}
