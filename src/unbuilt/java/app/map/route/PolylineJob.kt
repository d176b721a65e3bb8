/*
 * Adds one item to the map, or drops clustering and re-adds every registered item, depending on
 * which constructor built the job. In both modes the marker options are built on the IO dispatcher
 * and awaited before they go to googleMap. Each use of the cluster algorithm is wrapped between
 * g() and h(), with h() in finally so it runs even when the body throws. Added items are stored in
 * map.registry under the id from task.a(), and rebuildItems later walks that registry.
 */
package app.map.route

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Mode 0 adds a single polyline, and mode 1 rebuilds all items.
 */
class PolylineJob private constructor(
    private val mode: Int,
    private val polyline: MapPolyline?,
    private val map: MapState,
    private val result: Ref.ObjectRef<Any?>?,
    private val callback: AnalyticsSender
) {
    constructor(
        map: MapState,
        polyline: MapPolyline,
        result: Ref.ObjectRef<Any?>,
        callback: AnalyticsSender
    ) : this(0, polyline, map, result, callback)

    constructor(map: MapState, callback: AnalyticsSender) : this(1, null, map, null, callback)

    suspend fun run() {
        when (mode) {
            0 -> addItem()
            else -> rebuildItems()
        }
    }

    private suspend fun addItem() {
        val item = polyline!!
        // Building the options starts on IO while the map reference is read.
        val options = CoroutineScope(Dispatchers.IO).async { map.buildMarkerOptions(item) }
        val googleMap = map.googleMap
        var task: z4.j_2? = null
        if (googleMap != null) {
            task = googleMap.a(options.await())
        }
        item.polyline = task
        // The cluster branch runs only while map.tasks is set, and rebuildItems clears it.
        if (map.tasks != null) {
            task?.e()
            val clusterManager = map.tasks
            if (clusterManager != null) {
                val algorithm = clusterManager.d
                algorithm.g()
                try {
                    val cached = algorithm.c
                    // A newly added item invalidates the cached clusters.
                    if (cached.c.j(item)) {
                        cached.d.c(-1)
                    }
                } finally {
                    algorithm.h()
                }
            }
            map.tasks?.b()
        }
        // The registry is keyed by the id that task.a() returns, so the same id is later used in
        // the lookup. Without a map the item is not registered and the id is null.
        task?.let { map.registry[it.a()] = item }
        val id = task?.a()
        // result is non-null in this mode because only the mode-0 constructor reaches here.
        result!!.element = id
        // The id is null when no map was available.
        callback(Result.success(id))
    }

    // Drops the clustering and puts every registered item back on the map directly.
    private suspend fun rebuildItems() {
        val registry = map.registry
        val clusterManager = map.tasks
        if (clusterManager != null) {
            val algorithm = clusterManager.d
            algorithm.g()
            try {
                algorithm.j()
            } finally {
                algorithm.h()
            }
        }
        map.tasks?.b()
        // Once tasks is null, later addItem calls skip the cluster branch.
        map.tasks = null
        map.googleMap?.k(map)
        // With nothing registered, the callback fires without any re-adding.
        if (registry.isEmpty()) {
            callback(null)
            return
        }
        for (entry in registry.entries) {
            val value = entry.value
            val options = CoroutineScope(Dispatchers.IO).async { map.buildMarkerOptions(value) }
            val googleMap = map.googleMap
            // Items are re-added one at a time in registry order, and each gets null when there is
            // no map.
            value.polyline = if (googleMap != null) googleMap.a(options.await()) else null
        }
        callback(null)
    }
}
