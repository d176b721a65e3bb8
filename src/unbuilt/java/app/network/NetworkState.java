/*
 * Mutable holder for one network snapshot: a reachability flag and a transport code.
 */
package app.network;

public final class NetworkState {
   public boolean online;
   public int transport;
}
