package app.common

import android.content.Context
import com.google.firebase.FirebaseApp

object FirebaseInitCheck {
    // True once at least one FirebaseApp has been initialized in this process.
    fun isInitialized(context: Context): Boolean {
        val apps = FirebaseApp.getApps(context.applicationContext)
        return apps.isNotEmpty()
    }
}
