/*
 * The plugin's lifecycle hooks publish static state that other code reads: the current instance,
 * held weakly, and whether the app is in the foreground. Page calls start asynchronous work such
 * as a Firebase task, a registration screen or a location flush. Their results return through the
 * companion's static handlers, most of which end in resolve. Each flush gets a number from
 * flushGeneration: a flush thread runs the sync while a timer thread waits FLUSH_TIMEOUT_MS.
 * Whichever reports first resolves the call and bumps the counter, which tells a still-running
 * step to stop.
 */
package pe.dorravex.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.n
import androidx.activity.result.ActivityResult
import app.dorravex.DorravexThreadFactory
import app.dorravex.EventNotifier
import app.dorravex.FlushOrDownloadRunnable
import app.dorravex.ListenerAdapter
import app.dorravex.LocationSync
import app.dorravex.PluginCallAdapter
import app.dorravex.PluginDispatchFunction
import app.dorravex.PluginDispatcher
import app.dorravex.PluginInvoker
import app.dorravex.PluginKeyValueFunction
import app.dorravex.PluginRequestFunction
import app.dorravex.ResultCallback
import com.getcapacitor.PluginCall
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.HttpsCallableResult
import org.json.JSONObject
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** The app's own Capacitor plugin: the native side of the web page. */
class DorravexNativePlugin : Plugin() {
    override fun load() {
        // Replaced on every load, so it points at the latest instance; once that instance is
        // collected, get() returns null.
        activePlugin = WeakReference(this)
    }

    override fun handleOnResume() {
        // Both hooks write the one static field, so it reflects the last resume or pause of any
        // instance.
        appVisible = true
    }

    override fun handleOnPause() {
        appVisible = false
    }

    /**
     * Overridden only to make Capacitor's protected method public; it forwards unchanged.
     */
    public override fun notifyListeners(eventName: String, data: JSObject, retainUntilConsumed: Boolean) {
        super.notifyListeners(eventName, data, retainUntilConsumed)
    }

    /** Hands a push message's data to the web page as event "pushData", kept until a listener takes it. */
    fun dispatchPushData(payload: Map<String, String>) {
        val data = JSObject()
        // Each entry becomes one string property of the event object.
        payload.forEach { (key, value) -> data.put(key, value) }
        notifyListeners("pushData", data, true)
    }

    /**
     * The page's call to open the registration screen with its session's token and url: with an
     * App Check token, the screen is opened for a result that resolves the call.
     */
    fun requestDriverRegistrationSession(call: PluginCall) {
        // Passing false lets App Check return its cached token while it is valid instead of
        // forcing a refresh. ListenerAdapter kind 16 hands the token to a function holding this
        // plugin, the call and the page's token and url, the same values
        // lambda$requestDriverRegistrationSession$66 takes before the token.
        FirebaseAppCheck.getInstance().getAppCheckToken(false)
            .addOnSuccessListener(ListenerAdapter(PluginKeyValueFunction(this, call, call.getString("token"), call.getString("url")), 16))
    }

    /** The registration screen's result resolves the page's call. */
    private fun onDriverRegistrationResult(call: PluginCall, result: ActivityResult) {
        // A result with no intent, or without the extra, still resolves the call, with data as
        // null.
        resolve(call, result.data?.getStringExtra("pe.dorravex.app.REGISTRATION_RESULT"))
    }

    /** Counts the flushes; a step whose flush is no longer the newest stops. */
    private val flushGeneration = AtomicInteger()

    /**
     * The page's call to upload the queued samples now: the flush runs on its own thread and the
     * call resolves once, with the sync's outcome or "timeout" after FLUSH_TIMEOUT_MS.
     */
    fun flushLocationQueue(call: PluginCall) {
        // The first flush gets 1 and the next gets 2; starting the second makes the first's step
        // see 2 ≠ 1 and stop.
        val generation = flushGeneration.incrementAndGet().toLong()
        // The application context outlives the activity, so the flush and timer threads keep no
        // activity alive.
        val appContext = context.applicationContext
        // Each flush gets its own unset flag, so reports for one flush never block another's.
        val invoker = PluginInvoker(AtomicBoolean(false), this, appContext, flushGeneration, call)
        // The flush step runs on a thread of its own, given the counter, plugin, invoker, context
        // and its number in the order flushLocationQueueStep takes them.
        DorravexThreadFactory(1).newThread(FlushOrDownloadRunnable(flushGeneration, this, invoker, appContext, generation)).start()
        Executors.newSingleThreadScheduledExecutor(DorravexThreadFactory(2)).apply {
            // The timer task is scheduled before shutdown; ScheduledThreadPoolExecutor by default
            // still runs delayed tasks after shutdown, so it fires at 45 s and the executor's
            // thread then ends.
            schedule(n(invoker, 26), FLUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            shutdown()
        }
    }

    companion object {
        /** How long the page waits for a location-queue flush before its call resolves with "timeout". */
        const val FLUSH_TIMEOUT_MS = 45_000L

        /** The loaded plugin, held weakly so a destroyed activity can be collected. */
        @JvmField
        var activePlugin: WeakReference<DorravexNativePlugin>? = null

        /** Whether the app's activity is in the foreground. */
        @JvmField
        @Volatile
        var appVisible = false

        /** Events reach the web page on the main looper. */
        @JvmField
        val `EVENT_HANDLER$delegate`: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }

        /**
         * Forwards all four arguments to EventNotifier unchanged.
         */
        @JvmStatic
        fun emitEvent(name: String, data: JSObject, retainUntilConsumed: Boolean, visibleOnly: Boolean) =
            EventNotifier.notifyEvent(name, data, retainUntilConsumed, visibleOnly)

        // Task results that ListenerAdapter hands on: each goes to the handler it was made with.
        @JvmStatic fun onDriverAccountState(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        @JvmStatic fun onMyMembershipPaymentsListed(callback: ResultCallback, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeRefreshFirebaseUserCallback(callback: PluginRequestFunction, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeGetDriverDailySummaryCallback(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        @JvmStatic fun onSupportCallableResult(callback: PluginCallAdapter, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeSimpleRideCallableListener(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        @JvmStatic fun onMobileReleasePolicyResult(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeSignInWithEmailCallback(callback: PluginDispatchFunction, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeAcceptDriverTermsCallback(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        @JvmStatic fun onDriverReadinessReported(callback: ResultCallback, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeUpdateCommunicationPreferencesCallback(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        /**
         * Unlike its neighbours, this takes any function from Any? to Any?.
         */
        @JvmStatic fun acceptOperationalDevicePayload(callback: (Any?) -> Any?, result: Any?) = callback.invoke(result)
        @JvmStatic fun onDriverRideClosureSubmitted(callback: PluginDispatcher, result: Any?) = callback.invoke(result)
        @JvmStatic fun invokeDriverNavigationRouteCallback(callback: PluginDispatcher, result: Any?) = callback.invoke(result)

        /** Resolves the page's call with what a step produced, as {data}. */
        private fun resolve(call: PluginCall, data: Any?): Any {
            // JSONObject.wrap turns maps and collections into JSON objects and arrays, passes
            // strings, numbers and booleans through, and turns null into JSONObject.NULL.
            call.resolve(JSObject().put("data", JSONObject.wrap(data)) as JSObject)
            return Unit
        }

        // The handlers' steps: a callable's answer, the sign-in, the ride context or the refreshed
        // user resolves the call that started it.
        @JvmStatic fun `lambda$handleCallableResult$0`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$1`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$2`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$3`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$4`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$5`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$6`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$7`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$8`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$9`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$handleCallableResult$10`(call: PluginCall, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$fetchDriverRideSummary$185`(call: PluginCall, value: String?, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$onRideFunctionResult$197`(call: PluginCall, value: String?, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$onSupportCallableComplete$194`(call: PluginCall, value: String?, result: HttpsCallableResult) = resolve(call, result.data)
        @JvmStatic fun `lambda$ensureRideContextLoaded$177`(value: String?, call: PluginCall, plugin: DorravexNativePlugin, rideContext: Map<*, *>) = resolve(call, rideContext)
        /**
         * With no user on the result, the call resolves with data null.
         */
        @JvmStatic fun `lambda$signInWithEmailPassword$30`(plugin: DorravexNativePlugin, call: PluginCall, value: String?, result: AuthResult) = resolve(call, result.user?.uid)
        @JvmStatic fun `lambda$onDriverCallSnapshot$80`(plugin: DorravexNativePlugin, user: FirebaseUser, call: PluginCall, token: String?) = resolve(call, token)
        /**
         * The Void task's completion only signals success; the call resolves with the user's uid.
         */
        @JvmStatic fun `lambda$onDriverCallSnapshot$81`(user: FirebaseUser, call: PluginCall, plugin: DorravexNativePlugin, done: Void?) = resolve(call, user.uid)

        /** With the App Check token, opens the registration screen with the session's token and url. */
        @JvmStatic
        fun `lambda$requestDriverRegistrationSession$66`(plugin: DorravexNativePlugin, call: PluginCall, registrationToken: String?, registrationUrl: String?, appCheckToken: AppCheckToken): Any {
            // The expiry goes as a long of epoch milliseconds alongside the token string.
            val intent = Intent(plugin.context, DriverRegistrationActivity::class.java)
                .putExtra("pe.dorravex.app.REGISTRATION_TOKEN", registrationToken)
                .putExtra("pe.dorravex.app.REGISTRATION_URL", registrationUrl)
                .putExtra("pe.dorravex.app.APP_CHECK_TOKEN", appCheckToken.token)
                .putExtra("pe.dorravex.app.APP_CHECK_EXPIRE_TIME", appCheckToken.expireTimeMillis)
            // The screen's result comes back to the method with this name, together with the same
            // call.
            plugin.startActivityForResult(call, intent, "onDriverRegistrationResult")
            return Unit
        }

        /** Discarding an unverified account failed: the failure is reported and the next step runs. */
        @JvmStatic
        fun failDiscardUnverifiedAccount(user: FirebaseUser, next: () -> Any?, error: Exception) {
            // next runs after the error is recorded, so a failed discard does not stop the flow.
            FirebaseCrashlytics.getInstance().recordException(error)
            next()
        }

        /**
         * One step of a location-queue flush on its flush thread: unless a newer flush has begun,
         * the queue goes up through LocationSync, and the step reports how that ended.
         */
        @JvmStatic
        fun flushLocationQueueStep(flushGeneration: AtomicInteger, plugin: DorravexNativePlugin, invoker: PluginInvoker, context: Context, generation: Long) {
            // A flush superseded before its thread started returns without syncing or reporting.
            if (flushGeneration.get().toLong() != generation) return
            // The lambda is true once the counter has moved past this flush's number, by a newer
            // flush or by the first report; LocationSync gets it as its stop test.
            val result = LocationSync.runSync(context) { flushGeneration.get().toLong() != generation }
            // The result's enum name becomes the reason, lowercased with Locale.ROOT so the text
            // does not change with the device's language, as it could under Turkish casing.
            invoker.invoke(result.name.lowercase(Locale.ROOT))
        }

        /** The flush ended (or timed out): the first report resolves the call with its reason and stops the step. */
        @JvmStatic
        fun onLocationQueueFlushed(flushCompleted: AtomicBoolean, plugin: DorravexNativePlugin, context: Context, flushGeneration: AtomicInteger, call: PluginCall, reason: String?): Any {
            // Both the flush step and the timer report here; compareAndSet lets only the first
            // through, so the call resolves at most once by this path.
            if (!flushCompleted.compareAndSet(false, true)) return Unit
            // Moving the counter past this flush's number makes a running step's stop test true:
            // if flush 3 times out, the counter goes to 4 and the sync sees 4 ≠ 3.
            flushGeneration.incrementAndGet()
            call.resolve(JSObject().put("reason", reason))
            return Unit
        }

        /** The flush timer fired before the step reported. */
        @JvmStatic
        fun onLocationQueueFlushTimeout(invoker: PluginInvoker) {
            // Reports the reason "timeout" through the same invoker the flush step uses.
            invoker.invoke("timeout")
        }

        /** Discarding an unverified account: its user is signed out and the page's call resolved. */
        @JvmStatic
        fun startDiscardUnverifiedAccount(auth: FirebaseAuth, call: PluginCall, plugin: DorravexNativePlugin): Any {
            // The user is signed out first; then the call resolves with data null.
            auth.signOut()
            return resolve(call, null)
        }

        /** The backend's answer to deleting the driver's account resolves the page's call. */
        @JvmStatic
        fun deleteMyAccountResult(call: PluginCall, plugin: DorravexNativePlugin, result: Map<*, *>) = resolve(call, result)

        // Threads for DorravexThreadFactory kinds 0-2, named and daemon like its other kinds.
        @JvmStatic
        fun createSignOutThread(runnable: Runnable) = Thread(runnable, "dorravex-sign-out").apply { isDaemon = true }

        /**
         * Daemon, like the sign-out thread, so a flush still running does not keep the runtime
         * from exiting.
         */
        @JvmStatic
        fun createFlushThread(runnable: Runnable) = Thread(runnable, "dorravex-location-flush").apply { isDaemon = true }

        /**
         * Also daemon; this thread ends once its single delayed task has run and the executor has
         * shut down.
         */
        @JvmStatic
        fun createFlushTimerThread(runnable: Runnable) =
            Thread(runnable, "dorravex-location-flush-timer").apply { isDaemon = true }
    }
}
