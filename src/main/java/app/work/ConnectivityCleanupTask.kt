/*
 * Bundles three untyped values and a kind number into a no-argument function whose invoke casts
 * the values according to kind. Kind 0 unregisters a network callback from a ConnectivityManager.
 * Kinds 1 and 2 pass the values to static DorravexNativePlugin helpers and return whatever those
 * helpers return.
 */
package app.work

import android.net.ConnectivityManager
import androidx.work.Logger
import com.getcapacitor.PluginCall
import com.google.firebase.auth.FirebaseAuth
import app.work.e_2
import app.work.q_2
import kotlin.jvm.internal.Ref
import pe.dorravex.app.DorravexNativePlugin

class ConnectivityCleanupTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val registered = first as Ref.BooleanRef
                val connectivityManager = second as ConnectivityManager
                val networkCallback = third as e_2
                // The BooleanRef records whether the callback was registered; when it is false,
                // unregistering is skipped and Unit is still returned.
                if (registered.element) {
                    Logger.get().debug(q_2.a, "NetworkRequestConstraintController unregister callback")
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                }
                return Unit
            }
            1 -> return DorravexNativePlugin.startDiscardUnverifiedAccount(first as FirebaseAuth, second as PluginCall, third as DorravexNativePlugin)
            else -> return DorravexNativePlugin.deleteMyAccountResult(first as PluginCall, second as DorravexNativePlugin, third as Map<*, *>)
        }
    }
}
