/*
 * Each call casts target and value to the types its kind expects, so a mismatched pair throws
 * ClassCastException. Kinds 1 and 2 hand a new task to execute on the target's getter result. Kind
 * 3 reports a non-null Throwable, then closes the lease's value when a() is true. Any other kind
 * builds an s0_2.
 */
package callbacks

import java.io.File
import w0.a0_2
import w0.h0_2
import w0.k0_2
import w0.s0_2

// Several single-argument callbacks sharing one class, selected by kind
class DispatchLambda(@JvmField val target: Any?, @JvmField val kind: Int) :
    kotlin.jvm.internal.Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> { (target as m5.b_2<*>).cancel(false); Unit }
        1 -> (target as r0.e_2).let { it.g().execute(r0.b_2(it, value as l0.d_2, 0)) }
        2 -> (target as t0.c_2).let { it.h().execute(t0.b_2(it, value as l0.d_2, 0)) }
        3 -> (target as a0_2<*, *>).let { operation ->
            val lease = operation.j
            if (value != null) operation.h.d(k0_2(value as Throwable))
            if (lease.a()) (lease.getValue() as h0_2).close()
        }
        else -> s0_2((target as wa.d_2<*, *>).a, value as File)
    }
}
