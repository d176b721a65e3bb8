/*
 * Handles broadcasts for several unrelated features, with kind choosing the branch and payload
 * holding the object that branch works on, cast on use. Kind 1 feeds charging, battery and storage
 * broadcasts into a ReceiverTracker. Kind 2 waits for network connectivity before starting a
 * background sync and then unregisters itself. Kind 3 forwards phone call states to a Cordova
 * plugin manager.
 */
package startup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.WebSettings
import com.google.firebase.iid.FirebaseInstanceId
import org.apache.cordova.CoreAndroid
import sync.BackgroundSync
import tracking.BatteryTags
import tracking.ChargingTags
import tracking.ReceiverTracker
import tracking.StorageTags
import work.WorkLogger

class SystemEventReceiver(
    @JvmField var payload: Any?,
    @JvmField val kind: Int
) : BroadcastReceiver() {

    /**
     * The no-argument form has kind 2 and no payload, so its onReceive returns at once.
     */
    constructor() : this(null, 2)

    /**
     * Requires payload to be a BackgroundSync; the registration made here is undone by the kind 2
     * branch once a connection is seen.
     */
    fun registerNetworkReceiver() {
        if (Log.isLoggable("FirebaseInstanceId", Log.DEBUG)) {
            Log.d("FirebaseInstanceId", "Connectivity change received registered")
        }
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        (payload as BackgroundSync).appContext().registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                (payload as com.google.android.gms.internal.firebase_auth_api.t_2).g()
            }
            1 -> {
                val tracker = payload as ReceiverTracker
                // The tracker's own kind picks the action set: 0 for charging, 1 for battery,
                // anything else for storage. In each set, a good-state action passes true and a
                // problem action passes false; unlisted actions are logged and ignored.
                when (tracker.kind) {
                    0 -> {
                        val action = intent.action
                        if (action != null) {
                            WorkLogger.get().debug(ChargingTags.TAG, "Received $action")
                            when (action) {
                                "android.intent.action.ACTION_POWER_DISCONNECTED" -> tracker.updateState(false)
                                "android.os.action.DISCHARGING" -> tracker.updateState(false)
                                "android.os.action.CHARGING" -> tracker.updateState(true)
                                "android.intent.action.ACTION_POWER_CONNECTED" -> tracker.updateState(true)
                            }
                        }
                    }
                    1 -> {
                        if (intent.action != null) {
                            WorkLogger.get().debug(BatteryTags.TAG, "Received " + intent.action)
                            val action = intent.action
                            if (action != null) {
                                when (action) {
                                    "android.intent.action.BATTERY_OKAY" -> tracker.updateState(true)
                                    "android.intent.action.BATTERY_LOW" -> tracker.updateState(false)
                                }
                            }
                        }
                    }
                    else -> {
                        if (intent.action != null) {
                            WorkLogger.get().debug(StorageTags.TAG, "Received " + intent.action)
                            val action = intent.action
                            if (action != null) {
                                when (action) {
                                    "android.intent.action.DEVICE_STORAGE_LOW" -> tracker.updateState(false)
                                    "android.intent.action.DEVICE_STORAGE_OK" -> tracker.updateState(true)
                                }
                            }
                        }
                    }
                }
            }
            2 -> {
                // A null payload means this receiver already handled a connection or was built
                // without one.
                val app = payload as BackgroundSync? ?: return
                val cm = app.appContext().getSystemService("connectivity") as ConnectivityManager?
                val networkInfo = cm?.activeNetworkInfo
                // While no connected network is reported, the receiver stays registered and waits
                // for the next change.
                if (networkInfo != null && networkInfo.isConnected) {
                    if (Log.isLoggable("FirebaseInstanceId", Log.DEBUG)) {
                        Log.d("FirebaseInstanceId", "Connectivity changed. Starting background sync.")
                    }
                    FirebaseInstanceId.e(payload as BackgroundSync, 0L)
                    (payload as BackgroundSync).appContext().unregisterReceiver(this)
                    // Cleared only after unregistering, which still needs payload; any later call
                    // on this instance returns at the null check.
                    payload = null
                }
            }
            3 -> {
                val plugin = payload as CoreAndroid
                // Only PHONE_STATE broadcasts with a state extra are handled.
                if (intent.action!! == "android.intent.action.PHONE_STATE" && intent.hasExtra("state")) {
                    val state = intent.getStringExtra("state")!!
                    // The three TelephonyManager call states map to ringing, offhook and idle
                    // under the telephone id; any other state sends nothing.
                    if (state == TelephonyManager.EXTRA_STATE_RINGING) {
                        plugin.webView.pluginManager.k("telephone", "ringing")
                    } else if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                        plugin.webView.pluginManager.k("telephone", "offhook")
                    } else if (state == TelephonyManager.EXTRA_STATE_IDLE) {
                        plugin.webView.pluginManager.k("telephone", "idle")
                    }
                }
            }
            else -> {
                (payload as WebSettings).userAgentString
            }
        }
    }
}
