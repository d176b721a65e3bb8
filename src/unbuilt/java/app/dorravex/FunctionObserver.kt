/*
 * Adapts a function into a lifecycle Observer that forwards each value to it. Equality and hash
 * code follow the wrapped function, so two adapters around one function are equal.
 */
package app.dorravex

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(
    val function: (T) -> Unit,
) : Observer<T>, FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean =
        if (other is Observer<*> && other is FunctionAdapter) {
            function == other.functionDelegate
        } else {
            false
        }

    override fun hashCode(): Int = function.hashCode()
}
