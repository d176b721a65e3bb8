/*
 * Robolectric tests that start MainActivity and check, through the plugin it registers, how the
 * native side meets the page. They cover the plugin wiring and WebView settings, events gated on
 * visibility, the registration screen's round trip and the location queue flush. Every test builds
 * the activity from the one controller field, which tearDown takes down after each test. The
 * plugin is reached through DorravexNativePlugin.activePlugin, and its sentEvents list records
 * what reached the page.
 */
package pe.dorravex.app

import android.os.Looper
import android.webkit.WebSettings
import app.dorravex.LocationQueueDb
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun startLoadsThePluginAndLocksDownTheWebView() {
        val activity = controller.setup().get()

        val plugin = DorravexNativePlugin.activePlugin?.get()
        // single() also proves that exactly one plugin is on the bridge and that it is the active
        // one.
        assertSame(activity.bridge.plugins.single(), plugin)
        assertSame(activity, plugin!!.activity)
        assertEquals("https://localhost/", shadowOf(activity.bridge.webView).lastLoadedUrl)
        val settings = activity.bridge.webView.settings
        assertFalse(settings.allowFileAccess)
        assertFalse(settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }

    @Test
    fun visibleOnlyEventsReachThePageOnlyWhileTheAppIsVisible() {
        controller.setup()
        val plugin = DorravexNativePlugin.activePlugin!!.get()!!

        // Trace: n=1 is idled through while visible and arrives. n=2 is posted while visible, but
        // the pause comes before the looper runs it, so it is dropped. n=3 is visible-only and
        // emitted while paused, so it is dropped. n=4 passes false as its last flag, so it arrives
        // while paused, and its third flag shows up as retainUntilConsumed.
        DorravexNativePlugin.emitEvent("trackingSample", JSObject().put("n", 1) as JSObject, false, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Posted while visible, but the app is hidden before it runs.
        DorravexNativePlugin.emitEvent("trackingSample", JSObject().put("n", 2) as JSObject, false, true)
        controller.pause()
        DorravexNativePlugin.emitEvent("trackingSample", JSObject().put("n", 3) as JSObject, false, true)
        DorravexNativePlugin.emitEvent("destinationArrival", JSObject().put("n", 4) as JSObject, true, false)
        shadowOf(Looper.getMainLooper()).idle()
        controller.resume()

        assertEquals(listOf("trackingSample", "destinationArrival"), plugin.sentEvents.map { it.name })
        assertEquals(listOf(1, 4), plugin.sentEvents.map { it.data.getInt("n") })
        assertEquals(listOf(false, true), plugin.sentEvents.map { it.retainUntilConsumed })
        assertTrue(DorravexNativePlugin.appVisible)
    }

    @Test
    fun thePagesRegistrationCallOpensTheScreenWithItsExtrasAndTheScreensResultResolvesIt() {
        // Built before setup so that Firebase is initialised and driver-7 is signed in before the
        // activity and its plugin start.
        TrackingFixture()
        val activity = controller.setup().get()
        val call = PluginCall().apply { data.put("token", "reg-token").put("url", "https://driver-portal.example/conductor.html") }

        DorravexNativePlugin.activePlugin!!.get()!!.requestDriverRegistrationSession(call)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val extras = listOf("REGISTRATION_TOKEN", "REGISTRATION_URL", "APP_CHECK_TOKEN").map { started.getStringExtra("pe.dorravex.app.$it") }
        assertEquals(listOf("reg-token", "https://driver-portal.example/conductor.html"), extras.take(2))
        // The App Check token is not in the call's data, so only its presence and a future expiry
        // time are checked.
        assertFalse(extras[2].isNullOrBlank())
        assertTrue(started.getLongExtra("pe.dorravex.app.APP_CHECK_EXPIRE_TIME", 0L) > System.currentTimeMillis())

        val screen = Robolectric.buildActivity(DriverRegistrationActivity::class.java, started).setup().get()
        assertFalse(screen.isFinishing)
        // Finishing without setting a result leaves the screen's default RESULT_CANCELED, which
        // the main activity receives and the plugin resolves as "cancelled".
        screen.finish()
        shadowOf(activity).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals("cancelled", call.resolved.getString("data"))
    }

    @Test
    fun thePagesFlushCallUploadsTheQueueAndResolvesWithTheSyncsOutcome() {
        val t = TrackingFixture()
        // Two queued samples with sequences 1 and 2, at longitudes -77.001 and -77.002, stamped
        // one second apart.
        LocationQueueDb(t.app).use { queue ->
            for (sequence in 1L..2L) queue.enqueue(sequence, t.fix(-12.0, -77.0 - sequence / 1000.0), "2026-12-15T10:00:0${sequence}Z", "available", null)
        }
        controller.setup()
        val call = PluginCall()

        DorravexNativePlugin.activePlugin!!.get()!!.flushLocationQueue(call)
        // Polls up to 800 times with 25 ms sleeps, about 20 s in all, so work that finishes
        // outside the main looper has time to resolve the call; idling stops once it resolves.
        repeat(800) { if (call.resolved == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertEquals("complete", call.resolved?.getString("reason"))
        assertEquals(setOf(1L, 2L), t.backend.samples["driver-7"]!!.keys)
        assertEquals(0, t.queued)
    }
}
