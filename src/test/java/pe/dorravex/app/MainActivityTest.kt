package pe.dorravex.app

import android.os.Looper
import android.webkit.WebSettings
import com.getcapacitor.JSObject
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
        assertSame(activity.D.plugins.single(), plugin)
        assertSame(activity, plugin!!.activity)
        assertEquals("https://localhost/", shadowOf(activity.D.k).lastLoadedUrl)
        val settings = activity.D.k.settings
        assertFalse(settings.allowFileAccess)
        assertFalse(settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }

    @Test
    fun visibleOnlyEventsReachThePageOnlyWhileTheAppIsVisible() {
        controller.setup()
        val plugin = DorravexNativePlugin.activePlugin!!.get()!!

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
}
