/*
 * Runs one of several map operations as a suspendable block, chosen by the integer variant given
 * at construction. Variant 0 hands a key and value to d() on the input. The other variants add a
 * tile overlay, turn on marker clustering, remove circles, markers, polylines or polygons by id,
 * move the camera, set the map type, or apply padding. Three untyped constructor fields carry each
 * variant's arguments, and which field holds the map holder or the callback differs by variant.
 * Variants 1 and up read and change the registries in MapDelegateHolder, then invoke their
 * ResultCallback unless an exception escapes first.
 */
package app.maps

import android.os.RemoteException
import android.util.Log
import app.auth.ActivityHolder
import app.maps.listeners.MapCoroutineBlock
import app.maps.listeners.MapDelegateHolder
import app.maps.listeners.MapPadding
import app.maps.listeners.Offer
import app.maps.listeners.Point
import app.maps.listeners.ResultCallback
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements a suspend function type so that one instance can be passed wherever a suspending
 * block taking one argument is expected.
 */
class MapOperationCoroutine(
    private val boxedLabel: Any?,
    private val boxedState: Any?,
    private val boxedOutput: Any?,
    private val boxedInput: Int
) : suspend (Any?) -> Unit {

    /** Stores [value] under [key] in the preferences passed to [invoke]. */
    constructor(key: a1.g_2, value: Long?) : this(null, key, value, 0)

    /**
     * Each branch casts the boxed fields to its own types, so a field of the wrong type throws
     * ClassCastException. Only variant 0 reads input; the others take everything from the fields.
     * The callback sits in boxedOutput for variants 1, 2, 4, 7, 8 and the default branch, but in
     * boxedState for 3, 5 and 6.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(input: Any?) {
        when (boxedInput) {
            // The secondary constructor leaves boxedLabel null, and this branch never reads it.
            0 -> (input as a1.c_2).d(boxedState as a1.g_2, boxedOutput as Long?)
            1 -> {
                val map = boxedState as MapDelegateHolder
                val receiver = boxedLabel as Offer
                val tileProvider = ActivityHolder(receiver, 25)
                val options = z4.v_2()
                // Fields b, d and e get defaults first, and the receiver's non-null values
                // override them below; for example, a null transparency leaves e at 0.0f.
                options.b = true
                options.d = true
                options.e = 0.0f
                options.a = z4.y_2(tileProvider)
                receiver.zIndex?.let { options.c = it }
                receiver.visible?.let { options.b = it }
                receiver.transparency?.let { transparency ->
                    Preconditions.checkArgument(transparency >= 0.0f && transparency <= 1.0f, "Transparency must be in the range [0..1]")
                    options.e = transparency
                }
                var tileOverlay: z4.u_2? = null
                val googleMap = map.googleMap
                // With no map, tileOverlay stays null, so the offer's overlay is cleared and the
                // callback gets success(null).
                if (googleMap != null) {
                    try {
                        // Adds the tile overlay through the map's binder delegate
                        val delegate = googleMap.a as y4.e_2
                        val request = delegate.m()
                        p4.o_2.c(request, options)
                        val reply = delegate.l(request, 13)
                        val binder = reply.readStrongBinder()
                        val overlayDelegate: p4.l_2? = if (binder == null) {
                            null
                        } else {
                            // queryLocalInterface returns an object only when the binder's
                            // implementation lives in this process; otherwise the binder is
                            // wrapped with the same descriptor.
                            val local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileOverlayDelegate")
                            if (local is p4.l_2) {
                                local
                            } else {
                                p4.j_2(binder, "com.google.android.gms.maps.model.internal.ITileOverlayDelegate", 5)
                            }
                        }
                        // The reply parcel is recycled only after its binder has been read, and
                        // before any wrapping that could fail.
                        reply.recycle()
                        if (overlayDelegate != null) {
                            tileOverlay = z4.u_2(overlayDelegate)
                        }
                    } catch (e: RemoteException) {
                        // Any RemoteException from the delegate call leaves this branch, so no
                        // overlay is recorded and the callback is not invoked.
                        throw androidx.fragment.app.u_2(e)
                    }
                }
                // This is assigned even when null, so a failed add replaces any overlay the offer
                // held before.
                receiver.tileOverlay = tileOverlay
                val tileOverlays = map.tileOverlays
                // The overlay's a() value keys the registry and is also the id reported through
                // the callback, so later lookups use the same key. A null overlay is not
                // registered and reports a null id.
                tileOverlay?.let { tileOverlays[it.a()] = receiver }
                (boxedOutput as ResultCallback).invoke(Result.success(tileOverlay?.a()))
            }
            2 -> {
                val sourceTrack = boxedOutput as ResultCallback
                val clusterOption = boxedState as Int?
                val receiver = boxedLabel as MapDelegateHolder
                val markers = receiver.markers
                // An existing manager is only reconfigured with the new option; markers are not
                // handed to it again.
                if (receiver.clusterManager != null) {
                    MapDelegateHolder.configureClusterManager(receiver, clusterOption)
                    sourceTrack.invoke(null)
                } else {
                    val bridge = receiver.plugin.bridge
                    receiver.clusterManager = k8.b_2(bridge.context, receiver.googleMap)
                    MapDelegateHolder.configureClusterManager(receiver, clusterOption)
                    // The block is launched on Main in a new scope and not awaited, so the
                    // callback below can fire before it runs.
                    CoroutineScope(Dispatchers.Main).launch(block = MapCoroutineBlock(receiver, 3))
                    if (markers.isNotEmpty()) {
                        // Existing markers leave the map and are handed to the cluster manager
                        for (entry in markers.entries) {
                            entry.value.mapMarker?.e()
                        }
                        receiver.clusterManager?.let { clusterManager ->
                            val algorithm = clusterManager.d
                            algorithm.g()
                            // The try/finally pairs each g() with h(), even when j() throws on the
                            // marker values.
                            try {
                                algorithm.c.j(markers.values)
                            } finally {
                                algorithm.h()
                            }
                        }
                        // b() is called only when there were markers to hand over.
                        receiver.clusterManager?.b()
                    }
                    sourceTrack.invoke(null)
                }
            }
            3 -> {
                val map = boxedOutput as MapDelegateHolder
                (boxedLabel as ArrayList<String>).forEach { circleId ->
                    map.circles[circleId]?.let {
                        it.mapCircle?.let { circle ->
                            try {
                                val delegate = circle.a as p4.s_2
                                // If this call throws, the wrapped exception ends the loop, so
                                // later ids stay registered and the callback is skipped; entries
                                // already processed stay removed.
                                delegate.o(delegate.m(), 1)
                            } catch (e: RemoteException) {
                                throw androidx.fragment.app.u_2(e)
                            }
                        }
                        // The id leaves the registry even when it had no drawn circle; ids that
                        // are not found are skipped silently.
                        map.circles.remove(circleId)
                    }
                }
                (boxedState as ResultCallback).invoke(null)
            }
            4 -> {
                val map = boxedState as MapDelegateHolder
                val removedPoints = ArrayList<Point>()
                val markers = map.markers
                (boxedLabel as ArrayList<String>).forEach { pointId ->
                    markers[pointId]?.let {
                        // A running animator for the point is cancelled before its marker is
                        // removed.
                        map.markerAnimators.remove(pointId)?.cancel()
                        it.mapMarker?.e()
                        markers.remove(pointId)
                        removedPoints.add(it)
                    }
                }
                map.clusterManager?.let { clusterManager ->
                    val algorithm = clusterManager.d
                    algorithm.g()
                    try {
                        // Only points that were actually found and removed are passed to m(), so
                        // unknown ids never reach the cluster algorithm.
                        algorithm.c.m(removedPoints)
                    } finally {
                        algorithm.h()
                    }
                    // The cluster manager is refreshed only when one exists; without clustering,
                    // the removals above are the whole effect.
                    map.clusterManager?.b()
                }
                (boxedOutput as ResultCallback).invoke(null)
            }
            5 -> {
                val polylines = (boxedOutput as MapDelegateHolder).polylines
                (boxedLabel as ArrayList<String>).forEach { polylineId ->
                    polylines[polylineId]?.let {
                        it.mapPolyline?.let { polyline ->
                            try {
                                val delegate = polyline.a as p4.d_2
                                // A RemoteException here stops the loop, as in the circle branch,
                                // and the callback never fires.
                                delegate.o(delegate.m(), 1)
                            } catch (e: RemoteException) {
                                throw androidx.fragment.app.u_2(e)
                            }
                        }
                        polylines.remove(polylineId)
                    }
                }
                (boxedState as ResultCallback).invoke(null)
            }
            6 -> {
                val map = boxedOutput as MapDelegateHolder
                val polygons = map.polygons
                (boxedLabel as ArrayList<String>).forEach { polygonId ->
                    polygons[polygonId]?.let {
                        // The polygon's animator is cancelled first, mirroring the marker branch.
                        map.polygonAnimators.remove(polygonId)?.cancel()
                        it.mapPolygon?.let { polygon ->
                            try {
                                val delegate = polygon.a as p4.g_2
                                delegate.o(delegate.m(), 1)
                            } catch (e: RemoteException) {
                                throw androidx.fragment.app.u_2(e)
                            }
                        }
                        polygons.remove(polygonId)
                    }
                }
                (boxedState as ResultCallback).invoke(null)
            }
            7 -> {
                val receiver = boxedLabel as MapDelegateHolder
                // Without a map the camera update is dropped, but the callback still fires.
                val position = receiver.googleMap?.c() ?: run {
                    (boxedOutput as ResultCallback).invoke(null)
                    return
                }
                val settings = boxedState as com.google.android.gms.internal.firebase_auth_api.d_2
                val target = (settings.a as LatLng?) ?: position.target
                // Each unset value falls back to the current camera. For example, if only zoom
                // 12.5 is given, the target, bearing and tilt stay as they are and only the zoom
                // changes.
                val zoom = (settings.b as Double?) ?: position.zoom.toDouble()
                val bearing = (settings.d as Double?) ?: position.bearing.toDouble()
                val tilt = (settings.c as Double?) ?: position.tilt.toDouble()
                val animated = (settings.e as Boolean?) ?: false
                // Throws only if both the setting and the current camera target are null.
                Preconditions.checkNotNull(target, "location must not be null.")
                // The arguments go in target, zoom, tilt, bearing order, which differs from the
                // order the settings were read.
                val cameraPosition = CameraPosition(target, zoom.toFloat(), tilt.toFloat(), bearing.toFloat())
                if (animated) {
                    var duration = 0
                    (settings.f as Double?)?.let { duration = it.toInt() }
                    // Only durations from 50 through 10000 ms take the explicit-duration path. For
                    // example, 30 or an unset duration falls through to b().
                    if (duration in 50..10000) {
                        receiver.googleMap?.let { googleMap ->
                            val update = x4.h.b(cameraPosition)
                            try {
                                // Animated camera move with an explicit duration
                                val delegate = googleMap.a as y4.e_2
                                val wrapper = update.b as c4.a_2
                                val request = delegate.m()
                                p4.o_2.d(request, wrapper)
                                request.writeInt(duration)
                                // A null binder follows the duration in the request.
                                request.writeStrongBinder(null)
                                delegate.o(request, 7)
                            } catch (e: RemoteException) {
                                throw androidx.fragment.app.u_2(e)
                            }
                        }
                    } else {
                        // Animated requests whose duration is out of range go through b() with the
                        // same camera position.
                        receiver.googleMap?.b(x4.h.b(cameraPosition))
                    }
                } else {
                    receiver.googleMap?.let { googleMap ->
                        val update = x4.h.b(cameraPosition)
                        try {
                            // Immediate camera move
                            val delegate = googleMap.a as y4.e_2
                            val wrapper = update.b as c4.a_2
                            val request = delegate.m()
                            p4.o_2.d(request, wrapper)
                            // The non-animated path sends the update with transaction code 4 and
                            // no duration, unlike code 7 above.
                            delegate.o(request, 4)
                        } catch (e: RemoteException) {
                            throw androidx.fragment.app.u_2(e)
                        }
                    }
                }
                (boxedOutput as ResultCallback).invoke(null)
            }
            8 -> {
                val mapType = boxedLabel as String
                val newMapType = when (mapType) {
                    "None" -> 0
                    "Normal" -> 1
                    "Satellite" -> 2
                    "Terrain" -> 3
                    "Hybrid" -> 4
                    else -> {
                        // An unrecognised name such as "Roadmap" logs a warning and falls back to
                        // 1, the same value as "Normal".
                        Log.w("CapacitorGoogleMaps", "unknown mapView type '$mapType'  Defaulting to normal.")
                        1
                    }
                }
                (boxedState as MapDelegateHolder).googleMap?.g(newMapType)
                (boxedOutput as ResultCallback).invoke(null)
            }
            else -> {
                // This branch handles every variant not matched above, including values above 8
                // and negative ones.
                val receiver = boxedLabel as MapDelegateHolder
                receiver.googleMap?.let { googleMap ->
                    val padding = boxedState as MapPadding
                    val left = padding.left
                    val top = padding.top
                    val right = padding.right
                    val bottom = padding.bottom
                    try {
                        val delegate = googleMap.a as y4.e_2
                        val request = delegate.m()
                        // The four edges are written as ints in left, top, right, bottom order
                        // into the request from m().
                        request.writeInt(left)
                        request.writeInt(top)
                        request.writeInt(right)
                        request.writeInt(bottom)
                        delegate.o(request, 39)
                    } catch (e: RemoteException) {
                        throw androidx.fragment.app.u_2(e)
                    }
                }
                (boxedOutput as ResultCallback).invoke(null)
            }
        }
    }
}
