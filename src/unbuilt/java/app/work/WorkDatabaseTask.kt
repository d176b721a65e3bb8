/*
 * Packs two untyped values and a kind number into a one-argument function; invoke casts the values
 * and the argument by kind and runs one task. Most kinds take a t1.a_2 connection as the argument
 * and either hand an entity to a DAO or run a prepared statement on workspec rows. Kind 8 reads
 * every workspec row linked to a name through the workname table and returns the rows as l2.p_2
 * objects. The remaining kinds forward to plugin helpers, record a sync key in SharedPreferences,
 * or remove a block from a handler. Statements are closed in finally blocks whether or not the
 * work throws.
 */
package app.work

import android.content.SharedPreferences
import androidx.collection.ArrayMap
import app.sync.SyncTracker
import com.capacitorjs.plugins.googlemaps.CapacitorGoogleMapsPlugin
import com.getcapacitor.PluginCall
import d2.j0_2
import d2.z_2
import app.work.c_2
import l2.w
import l2.x_2
import l2.y_2
import pe.dorravex.app.DorravexNativePlugin
import app.map.route.t_2
import app.common.i8_2
import app.common.x9_2
import app.common.y5_2
import ra.p1_2
import ra.w1_2
import ta.r_2
import ta.s_2

class WorkDatabaseTask(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val job: p1_2 = first as w1_2
                val channel = second as s_2
                val state = arg as c_2
                // The job is cancelled first and the state is passed to the channel's f
                // afterwards; the result is Unit whatever f returns.
                job.cancel(null)
                (channel as r_2).f(state)
                Unit
            }
            1 -> {
                val dao = first as l2.d_2
                val entity = second as l2.a_2
                val connection = arg as t1.a_2
                // Kinds 1 to 4, 7 and 9 share one shape: the connection and the entity go to the
                // DAO's b.c, and Unit is returned.
                dao.b.c(connection, entity)
                Unit
            }
            2 -> {
                val dao = first as l2.f_2
                val entity = second as l2.e_2
                val connection = arg as t1.a_2
                dao.b.c(connection, entity)
                Unit
            }
            3 -> {
                val dao = first as l2.j_2
                val entity = second as l2.h
                val connection = arg as t1.a_2
                dao.b.c(connection, entity)
                Unit
            }
            4 -> {
                val dao = first as l2.m_2
                val entity = second as l2.l_2
                val connection = arg as t1.a_2
                dao.b.c(connection, entity)
                Unit
            }
            5 -> {
                val state = first as j0_2
                val id = second as String
                val connection = arg as t1.a_2
                val statement = connection.N("UPDATE workspec SET state=? WHERE id=?")
                // Binds the state converted by i8_2.f as parameter 1 and the id as parameter 2,
                // steps the statement once, and returns what x9_2.a reports for the connection;
                // the statement is closed even if a step throws.
                val changed = try {
                    statement.c(1, i8_2.f(state).toLong())
                    statement.w(2, id)
                    statement.F()
                    x9_2.a(connection)
                } finally {
                    statement.close()
                }
                changed
            }
            6 -> {
                val output = first as d2.j_2
                val id = second as String
                val connection = arg as t1.a_2
                val statement = connection.N("UPDATE workspec SET output=? WHERE id=?")
                try {
                    // Unlike c and w, d takes the value first and the parameter index second; the
                    // output is converted by y5_2.c before it is bound.
                    statement.d(y5_2.c(output), 1)
                    statement.w(2, id)
                    statement.F()
                } finally {
                    statement.close()
                }
                Unit
            }
            7 -> {
                val dao = first as w
                val entity = second as l2.q_2
                val connection = arg as t1.a_2
                dao.b.c(connection, entity)
                Unit
            }
            8 -> {
                val name = first as String
                val workSpecDao = second as w
                val connection = arg as t1.a_2
                // The getLong and getBlob reads below depend on the column positions in this
                // SELECT list, for example 5 is required_network_type and 22 is stop_reason;
                // reordering the list means renumbering every read.
                val statement = connection.N("SELECT id, state, output, run_attempt_count, generation, required_network_type, required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, stop_reason FROM workspec WHERE id IN (SELECT work_spec_id FROM workname WHERE name=?)")
                val list = try {
                    statement.w(1, name)
                    val firstGroupsById = ArrayMap<String, ArrayList<String>>(0)
                    val secondGroupsById = ArrayMap<String, ArrayList<d2.j_2>>(0)
                    // First pass collects the ids so the related rows can be loaded in bulk.
                    while (statement.F()) {
                        // Both maps are keyed by the id in column 0 and get one empty list per
                        // distinct id; a repeated id keeps the list it already has.
                        val key = statement.i(0)
                        if (!firstGroupsById.containsKey(key)) {
                            firstGroupsById.put(key, ArrayList())
                        }
                        val secondKey = statement.i(0)
                        if (!secondGroupsById.containsKey(secondKey)) {
                            secondGroupsById.put(secondKey, ArrayList())
                        }
                    }
                    // reset rewinds the statement so the second loop reads the same rows again
                    // after the maps have been passed to b and a.
                    statement.reset()
                    // These two calls must come before the second pass, which takes its lists out
                    // of the same maps.
                    workSpecDao.b(connection, firstGroupsById)
                    workSpecDao.a(connection, secondGroupsById)
                    val result = ArrayList<l2.p_2>()
                    while (statement.F()) {
                        val id = statement.i(0)
                        // Integer columns are narrowed with toInt, and coded columns are converted
                        // through i8_2 helpers: state from column 1, backoff policy from column
                        // 17, network type from column 5.
                        val state = i8_2.e(statement.getLong(1).toInt())
                        val outputBlob = statement.getBlob(2)
                        val output = y5_2.a(outputBlob)
                        val runAttemptCount = statement.getLong(3).toInt()
                        val generation = statement.getLong(4).toInt()
                        val initialDelay = statement.getLong(14)
                        val intervalDuration = statement.getLong(15)
                        val flexDuration = statement.getLong(16)
                        val backoffPolicy = i8_2.b(statement.getLong(17).toInt())
                        val backoffDelayDuration = statement.getLong(18)
                        val lastEnqueueTime = statement.getLong(19)
                        val periodCount = statement.getLong(20).toInt()
                        val nextScheduleTimeOverride = statement.getLong(21)
                        val stopReason = statement.getLong(22).toInt()
                        val requiredNetworkType: z_2 = i8_2.c(statement.getLong(5).toInt())
                        val requiredNetworkRequest = i8_2.g(statement.getBlob(6))
                        // Flags are stored as integers and any nonzero value reads as true, so 1
                        // gives true and 0 gives false.
                        val requiresCharging = statement.getLong(7).toInt() != 0
                        val requiresDeviceIdle = statement.getLong(8).toInt() != 0
                        val requiresBatteryNotLow = statement.getLong(9).toInt() != 0
                        val requiresStorageNotLow = statement.getLong(10).toInt() != 0
                        val triggerContentUpdateDelay = statement.getLong(11)
                        val triggerMaxContentDelay = statement.getLong(12)
                        val contentUriTriggers = i8_2.a(statement.getBlob(13))
                        val constraints = d2.e_2(
                            requiredNetworkRequest, requiredNetworkType, requiresCharging, requiresDeviceIdle,
                            requiresBatteryNotLow, requiresStorageNotLow, triggerContentUpdateDelay,
                            triggerMaxContentDelay, contentUriTriggers
                        )
                        // Every id read in the first pass was given an entry in both maps, so
                        // getValue finds one for each row of the same result.
                        val firstGroup: List<String> = firstGroupsById.getValue(statement.i(0))
                        val secondGroup: List<d2.j_2> = secondGroupsById.getValue(statement.i(0))
                        result.add(
                            l2.p_2(
                                id, state, output, initialDelay, intervalDuration, flexDuration, constraints,
                                runAttemptCount, backoffPolicy, backoffDelayDuration, lastEnqueueTime, periodCount,
                                generation, nextScheduleTimeOverride, stopReason, firstGroup, secondGroup
                            )
                        )
                    }
                    result
                } finally {
                    statement.close()
                }
                list
            }
            9 -> {
                val dao = first as y_2
                val entity = second as x_2
                val connection = arg as t1.a_2
                dao.b.c(connection, entity)
                Unit
            }
            // Kinds 10 and 11 forward the two values and the argument to plugin helpers and return
            // their result.
            10 -> CapacitorGoogleMapsPlugin.p(first as CapacitorGoogleMapsPlugin, second as PluginCall, arg as t_2)
            11 -> DorravexNativePlugin.lookupMappedValue(first as Map<*, *>, second as (Any?) -> Any?, arg as String)
            12 -> {
                val prefs = first as SharedPreferences
                val key = second as String
                // The key and the current time in milliseconds are written with apply, which
                // updates the in-memory preferences at once and writes to disk in the background.
                prefs.edit().putString("last_sync_key", key).putLong("last_sync_at", System.currentTimeMillis())
                    .apply()
                synchronized(SyncTracker.lock) {
                    // The pending key and result are cleared only when the pending key equals this
                    // key, so a different pending sync stays in place.
                    if (SyncTracker.pendingKey == key) {
                        SyncTracker.pendingKey = null
                        SyncTracker.pendingResult = null
                    }
                }
                Unit
            }
            else -> {
                val handlerContext = first as sa.d_2
                val block = second as r0.c_2
                // Removes any pending posts of block from handlerContext.c; if the block was not
                // queued, nothing happens.
                handlerContext.c.removeCallbacks(block)
                Unit
            }
        }
    }
}
