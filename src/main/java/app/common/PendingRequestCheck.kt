package app.common

import android.content.Context
import com.google.firebase.FirebaseApp

object PendingRequestCheck {
    // True once at least one FirebaseApp has been initialized in this process.
    fun hasPendingRequests(context: Context): Boolean {
        // The result depends only on whether any FirebaseApp is registered; no requests are
        // inspected.
        val apps = FirebaseApp.getApps(context.applicationContext)
        return apps.isNotEmpty()
    }
}
