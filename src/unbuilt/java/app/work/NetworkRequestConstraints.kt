/*
 * Filters work specs and answers constraint queries for them. a accepts a spec whose j has a
 * non-null a() or an a value other than z_2.NOT_REQUIRED. c throws for accepted specs and returns
 * false for all others. b wraps an s_2 built from the constraints and this object in a ua.c_2 with
 * an empty coroutine context.
 */
package app.work

import android.net.ConnectivityManager
import d2.e_2
import d2.s_2
import d2.z_2
import i2.d_2
import l2.q_2
import kotlin.coroutines.EmptyCoroutineContext

class NetworkRequestConstraints(val connectivityManager: ConnectivityManager) : d_2 {

    override fun a(workSpec: q_2): Boolean {
        return workSpec.j.a() != null || workSpec.j.a != z_2.NOT_REQUIRED
    }

    override fun c(workSpec: q_2): Boolean {
        if (a(workSpec)) {
            throw IllegalStateException("isCurrentlyConstrained() must never be called onNetworkRequestConstraintController. isCurrentlyConstrained() is called only on older platforms where NetworkRequest isn't supported")
        }
        return false
    }

    override fun b(constraints: e_2): ua.c_2 {
        return ua.c_2(s_2(constraints, this, null, 2), EmptyCoroutineContext, -2, ta.a_2.SUSPEND)
    }
}
