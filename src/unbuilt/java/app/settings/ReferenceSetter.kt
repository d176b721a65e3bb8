/*
 * Flow collector that overwrites a shared atomic reference with each emitted value, so only the
 * latest remains.
 */
package app.settings

import java.util.concurrent.atomic.AtomicReference
import ua.FlowCollector

internal class ReferenceSetter<T>(val ref: AtomicReference<T?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        ref.set(value)
    }
}
