package app.dorravex

import android.content.Context
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Reads the backend's errors out of what a callable call threw.
 */
object FirebaseErrors {
    /** The callable's error, wherever it sits in the cause chain. */
    fun functionsException(error: Throwable): FirebaseFunctionsException? =
        generateSequence(error) { it.cause }.filterIsInstance<FirebaseFunctionsException>().firstOrNull()

    /**
     * True when the backend refused because another device took over this driver's session; the
     * time is kept as "device_replaced_at" for the status report.
     */
    fun isDeviceReplaced(context: Context, error: Throwable): Boolean {
        val details = functionsException(error)?.getDetails() as? Map<*, *> ?: return false
        if (details["reason"] != "device_replaced") return false
        context.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE)
            .edit()
            .putString("device_replaced_at", TrackingState.nowIsoString())
            .apply()
        return true
    }
}
