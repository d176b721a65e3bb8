/*
 * Builds a NetworkState snapshot of the active network from the ConnectivityManager. The network
 * counts as online only when it is both validated and internet-capable, and its transport is coded
 * as wifi, cellular or other. The snapshot starts offline with transport 3 and stays that way when
 * there is no manager, no active network or no capabilities.
 */
package app.network;

import connectivity.NetworkSource;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.work.NetworkCallbackHandler;

public final class NetworkDetector {
   public NetworkSource source;
   public NetworkCallbackHandler store;
   public ConnectivityManager connectivity;

   public final NetworkState getNetworkState() {
      NetworkState state = new NetworkState();
      boolean online;
      // Transport codes: 1 wifi, 2 cellular, 3 none, 4 other
      state.online = false;
      state.transport = 3;
      ConnectivityManager manager = this.connectivity;
      if (manager != null) {
         Network activeNetwork = manager.getActiveNetwork();
         NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
         if (activeNetwork == null) {
            return state;
         }

         if (capabilities == null) {
            return state;
         }

         // Either capability alone is not enough. For example, wifi with internet capability but
         // no validation reports online false with transport 1.
         if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            online = true;
         } else {
            online = false;
         }

         state.online = online;
         // Wifi is tested first, so a network reporting both wifi and cellular gets transport 1.
         if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            state.transport = 1;
         } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            state.transport = 2;
         } else {
            state.transport = 4;
         }
      }

      return state;
   }
}
