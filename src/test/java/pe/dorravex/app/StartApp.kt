/*
 * A walkthrough rather than a check. It starts MainActivity, brings the driver online with one GPS
 * fix, opens the registration screen from a plugin call and delivers a ride-offer push, printing
 * the view tree, plugins, tracking status, sent events and notifications along the way. Nothing is
 * asserted, so it fails only if a step throws. Here the TrackingFixture is made after the
 * activity, so the activity starts before the fixture's Firebase setup and sign-in.
 */
package pe.dorravex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.getcapacitor.PluginCall
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android's launcher does (create, start, resume) and prints what the
 * screen holds. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.javaClass.name} started")
        printView(activity.window.decorView, "")
        println("== plugins: " + activity.bridge.plugins.joinToString { it.javaClass.name })
        println("== app visible to plugin: ${DorravexNativePlugin.appVisible}")

        // The driver goes online: Android starts the tracking service, and the GPS reports a fix.
        val tracking = TrackingFixture()
        tracking.command("pe.dorravex.app.tracking.START", "mode" to "available")
        tracking.deliver(tracking.fix(-12.0464, -77.0428))
        // toString(2) prints the status JSON indented by two spaces.
        println("== tracking: " + app.dorravex.TrackingState.buildStatus(activity).toString(2))
        println("== sent to the page: " + DorravexNativePlugin.activePlugin?.get()?.sentEvents?.map { it.name })

        // The driver opens registration: the page calls the plugin with its session's token and
        // url, and the plugin opens the screen for a result, which Android starts.
        val session = PluginCall().apply {
            data.put("token", "registration-token").put("url", "https://driver-portal.example/conductor.html")
        }
        DorravexNativePlugin.activePlugin!!.get()!!.requestDriverRegistrationSession(session)
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records the plugin's start; this takes that intent, and the next line
        // starts the screen from it by hand.
        val registration = shadowOf(activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(DriverRegistrationActivity::class.java, registration).setup().get()
        println("== ${screen.javaClass.name} started")
        printView(screen.window.decorView, "")

        // A ride offer arrives: the push host starts the messaging service with it.
        val offer = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(activity, DorravexMessagingService::class.java)
            .putExtra("type", "ride_offer").putExtra("offerId", "of-1").putExtra("spokenText", "Carrera a Miraflores")
            .putExtra("expiresAtMs", (System.currentTimeMillis() + 30_000).toString()).putExtra("body", "Miraflores, 4 km")
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(DorravexMessagingService::class.java, offer).create().startCommand(0, 1)
        tracking.settle()
        println("== notifications: " + tracking.notifications.allNotifications.map { "${it.channelId}: ${it.extras.getString("android.text")}" })
        println("== offer waiting for the speech engine: " + app.dorravex.OfferSpeech.offerResult)
    }

    /**
     * Prints the tree depth first, indenting two spaces per level, and adds each WebView's loaded
     * URL and access settings.
     */
    private fun printView(view: View, indent: String) {
        val detail = if (view is WebView) {
            " url=${shadowOf(view).lastLoadedUrl} fileAccess=${view.settings.allowFileAccess}" +
                " contentAccess=${view.settings.allowContentAccess} mixedContent=${view.settings.mixedContentMode}"
        } else ""
        println("$indent${view.javaClass.simpleName}$detail")
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
