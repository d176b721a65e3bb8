/*
 * Finishes a route animation. On cancel it only sets a flag, because Android calls onAnimationEnd
 * after onAnimationCancel. The animator entry is removed only if it still holds this animator, so
 * a newer animation under the same routeId is kept.
 */
package app.map.route

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

class RouteAnimationListener(
    private val cancelled: Ref.BooleanRef,
    private val map: MapState,
    private val routeId: String,
    private val onDone: z4.o_2,
    private val routePoints: ArrayList<LatLng>
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) { cancelled.element = true }
    override fun onAnimationEnd(animation: Animator) {
        if (map.animators[routeId] === animation) map.animators.remove(routeId)
        if (!cancelled.element) {
            // The full route is drawn only after an uncancelled end.
            runCatching { onDone.b(routePoints) }
        }
    }
}
