/*
 * Packs two untyped values and a kind number into a no-argument function; invoke casts them by
 * kind and runs one task. Kinds 0 and 1 remove a listener from a shared set under a lock and act
 * only when that set becomes empty. Kind 2 builds and checks a map of JsonNames alternative names.
 * Kinds 3 and 4 run a database call and then Schedulers.schedule on the same WorkManager fields.
 * Only kind 2 returns a value; every other kind returns Unit.
 */
package app.work

import android.net.ConnectivityManager
import androidx.work.Logger
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import e2.v_2
import app.work.k_2
import app.work.q_2
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.JsonNames
import java.util.UUID

@OptIn(ExperimentalSerializationApi::class)
class ConnectivityCallbackTask(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val callback = first as WorkDatabaseTask
                val connectivityManager = second as ConnectivityManager
                // Removing the callback, testing for an empty set and clearing k_2's fields all
                // run under the k_2.b lock, so any code that takes that lock sees them as one
                // step.
                synchronized(k_2.b) {
                    val callbacks = k_2.c
                    callbacks.remove(callback)
                    // The shared callback k_2.a is unregistered only when the last callback
                    // leaves; while others remain, only this callback's entry is removed.
                    if (callbacks.isEmpty()) {
                        Logger.get().debug(q_2.a, "NetworkRequestConstraintController unregister shared callback")
                        connectivityManager.unregisterNetworkCallback(k_2.a)
                        k_2.f = null
                        k_2.d = null
                        k_2.e = false
                    }
                }
            }
            1 -> {
                val controller = first as i2.b_2
                val listener = second as i2.a_2
                val tracker: j2.e_2 = controller.a
                synchronized(tracker.c) {
                    // Because of the &&, tracker.d() runs only when this listener was present and
                    // its removal left the set empty; removing an unknown listener changes
                    // nothing.
                    if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
                        tracker.d()
                    }
                }
            }
            2 -> {
                val descriptor = first as SerialDescriptor
                val json = second as hb.b_2
                val names: MutableMap<String, Int> = LinkedHashMap()
                ib.f_2.e(descriptor, json)
                val count = descriptor.elementsCount
                for (i in 0 until count) {
                    val annotations: Iterable<Annotation> = descriptor.getElementAnnotations(i)
                    val matching = ArrayList<JsonNames>()
                    for (annotation in annotations) {
                        if (annotation is JsonNames) {
                            matching.add(annotation)
                        }
                    }
                    // An element counts only when it carries exactly one JsonNames annotation;
                    // with none or several, it adds no names.
                    val jsonNames = if (matching.size == 1) matching[0] else null
                    if (jsonNames != null) {
                        val suggestedNames: Array<out String>? = jsonNames.names
                        if (suggestedNames != null) {
                            for (name in suggestedNames) {
                                val kindLabel = if (descriptor.kind == SerialKind.ENUM) {
                                    "enum value"
                                } else {
                                    "property"
                                }
                                // Each alternative name may belong to one element only. If element
                                // 0 lists "a" and "b" and element 1 lists "b", the second "b"
                                // finds an existing key and cb.d_2 is thrown, naming both
                                // elements.
                                if (names.containsKey(name)) {
                                    throw cb.d_2(
                                        "The suggested name '" + name + "' for " + kindLabel + " " + descriptor.getElementName(i) +
                                            " is already one of the names for " + kindLabel + " " +
                                            descriptor.getElementName(names.getValue(name)) + " in " + descriptor
                                    )
                                }
                                names[name] = i
                            }
                        }
                    }
                }
                // With no alternative names, the shared empty map is returned instead of the
                // LinkedHashMap; otherwise the names keep their insertion order by element index.
                return if (names.isEmpty()) emptyMap<String, Int>() else names
            }
            3 -> {
                val workManager = first as v_2
                val id = second as UUID
                val database = workManager.c
                // The database work in p comes first, and Schedulers.schedule then runs with the same
                // database.
                database.p(androidx.activity.k_2(22, workManager, id))
                Schedulers.schedule(workManager.b, workManager.c, workManager.e)
            }
            else -> {
                val name = first as String
                val workManager = second as v_2
                val database: WorkDatabase = workManager.c
                // Same order as kind 3: the database call built from name and workManager runs
                // before Schedulers.schedule, which receives this same database.
                database.p(androidx.emoji2.text.l_2(database, name, workManager, 8))
                Schedulers.schedule(workManager.b, database, workManager.e)
            }
        }
        return Unit
    }
}
