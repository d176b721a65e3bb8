/*
 * Turns the system's default-network callbacks into a true or false verdict for
 * DriverLocationService.handleNetworkState; every capability change sends a new verdict, so the
 * same state can arrive repeatedly.
 */
package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import pe.dorravex.app.DriverLocationService

/**
 * The tracking service's default-network callback. The network counts as available only with
 * internet that has been validated; losing it reports unavailable.
 */
class NetworkCallbackHandler(
    val service: DriverLocationService,
    val kind: Int,
) : ConnectivityManager.NetworkCallback() {
    /**
     * A network with internet that is not yet validated reports false.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        DriverLocationService.handleNetworkState(
            service,
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    override fun onLost(network: Network) {
        DriverLocationService.handleNetworkState(service, false)
    }
}
