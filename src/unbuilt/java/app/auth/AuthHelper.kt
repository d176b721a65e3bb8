/*
 * Wraps several unrelated callbacks and helpers in one class, and the integer type picks which
 * behavior an instance has. The behaviors are: Google ID-token sign-in results passed to Firebase
 * Auth and reported to a Capacitor PluginCall, requesting and cancelling location updates, a
 * binder call to a remote service, throttled telemetry logging, string lookup in a resource
 * package, Firebase component registrar discovery from service meta-data, and a messaging RPC
 * continuation. Each constructor sets type and fills owner and extra with the objects that its
 * path later casts them to. A method must therefore only be called on an instance built for it, or
 * its casts throw. The companion caches one instance holding a storage crypto keyset per name and
 * recreates the keyset once after a crypto failure.
 */
package app.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import authcredential.GoogleCredential
import binder.BaseProxy
import callbacks.LocationListenerHolder
import codec.ParcelCodec
import com.getcapacitor.PluginCall
import com.getcapacitor.u_2
import com.google.android.gms.common.api.h
import com.google.android.gms.common.api.internal.k_2
import com.google.android.gms.common.api.internal.n
import com.google.android.gms.internal.firebase_auth_api.e4_2
import com.google.android.gms.internal.firebase_auth_api.f4_2
import com.google.android.gms.internal.firebase_auth_api.o2_2
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnTokenCanceledListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import common.BaseClient
import common.Checks
import common.MethodInvocationRecord
import common.TelemetryBatch
import common.TelemetryOptions
import components.DiscoveryConfig
import continuations.MessengerContinuation
import credentials.CredentialCallback
import credentials.CredentialResponse
import credentials.CustomCredential
import errors.CancelledError
import errors.CredentialError
import errors.NoCredentialError
import executors.DirectExecutors
import failures.SignInFailureListener
import googleid.IdTokenCredential
import googleid.IdTokenParsingException
import handlers.SignInSuccessHandler
import handlers.SuccessListenerAdapter
import headers.HeaderBuilder
import headerset.Headers
import http.RequestBuilder
import inject.Factory
import inject.Provider
import listeners.TelemetryFailureListener
import logging.Logs
import matching.GroupValuesList
import registrar.RegistrarEntry
import remote.RemoteCallback
import remote.RemoteClient
import remote.RemoteListener
import remote.RemoteRequest
import remote.RemoteServiceProxy
import rpc.MessagingRpc
import telemetry.TelemetryLoggingClient
import urls.RequestUrl

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Matcher

import text.IdFormatter

import pe.dorravex.app.DorravexNativePlugin
import pe.dorravex.app.DriverRegistrationActivity
import pe.dorravex.app.R

import tracking.LocationSource
import tracking.LocationStore
import tracking.LocationTracker

// Each instance does only the work selected by [type]; [owner] and [extra] hold its state.
class AuthHelper : n<Any?, Any?>, OnTokenCanceledListener, Continuation<Any?, Any?>,
    CredentialCallback<Any?, Any?>, Factory<Any?> {
    /**
     * The constructors assign 10, 4, 9, 2, 12 or the caller's value. accept tests only for 0,
     * onError and onResult test only for 5, and toString tests only for 2; any other value takes
     * the else branch.
     */
    val type: Int
    /**
     * Holds the main object for the chosen path, such as a PluginCall, Resources, a Context, a
     * location client, or the storage name in the cached companion instance.
     */
    var owner: Any? = null
    /**
     * Holds the second object: the plugin, a timestamp, a resource package name, headers, a
     * request, the lazily built group list or the keyset.
     */
    var extra: Any? = null

    constructor() {
        // This form leaves owner and extra null, and no method here tests for type 10.
        type = 10
    }

    /**
     * The caller must pass owner and extra of the types the chosen path casts them to, for example
     * a PluginCall and the plugin for type 5.
     */
    constructor(type: Int, owner: Any?, extra: Any?) {
        this.type = type
        this.owner = owner
        this.extra = extra
    }

    constructor(matcher: Matcher, input: CharSequence) {
        // Only the matcher is kept; extra stays null until groupValues creates its list.
        type = 4
        owner = matcher
    }

    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            9 -> {
                // -1 marks that nothing has been sent yet, so the first logEvent call always logs.
                extra = AtomicLong(-1L)
                val options = TelemetryOptions("mlkit:vision")
                owner = TelemetryLoggingClient(context, null, TelemetryLoggingClient.API, options, h.c)
            }
            else -> {
                // Every type other than 9 takes this branch and prepares getString: the package
                // name comes from one of this app's own string resources, so lookups by name
                // search that package.
                Checks.checkNotNull(context)
                val resources: Resources = context.resources
                owner = resources
                extra = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
            }
        }
    }

    constructor(a: RequestBuilder) {
        type = 2
        // The request's url goes into owner, where toString prints it for type 2, and its header
        // builder is wrapped in a Headers object in extra.
        owner = a.url as RequestUrl
        val payload = a.headers as HeaderBuilder
        extra = Headers(payload)
    }

    // Lists the registrar classes named in the meta-data of the discovery service.
    fun discoverRegistrars(): ArrayList<Any> {
        val list = ArrayList<Any>()
        val config = extra as DiscoveryConfig
        val context = owner as Context
        val serviceClass = config.serviceClass as Class<*>
        var bundle: Bundle? = null
        try {
            // Each failure below (no PackageManager, no service info, or an unknown component)
            // only logs and leaves bundle null, so the method returns an empty list instead of
            // throwing.
            val packageManager: PackageManager? = context.packageManager
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.")
            } else {
                val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(ComponentName(context, serviceClass), 128)
                if (serviceInfo == null) {
                    Log.w("ComponentDiscovery", "$serviceClass has no service info.")
                } else {
                    bundle = serviceInfo.metaData
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w("ComponentDiscovery", "Application info not found.")
        }
        val names: List<String>
        if (bundle == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.")
            names = Collections.emptyList()
        } else {
            val found = ArrayList<String>()
            names = found
            for (key in bundle.keySet()) {
                // An entry counts only if both its value and its key prefix match; all other
                // meta-data entries are skipped.
                if ("com.google.firebase.components.ComponentRegistrar" == bundle.get(key)
                    && key.startsWith("com.google.firebase.components:")
                ) {
                    // 31 is the length of the prefix com.google.firebase.components:, so the key
                    // com.google.firebase.components:a.b.Reg yields a.b.Reg.
                    found.add(key.substring(31))
                }
            }
        }
        for (name in names) {
            // Each found name is wrapped with the constant 1; no names give an empty result.
            list.add(RegistrarEntry(name, 1))
        }
        return list
    }

    override fun accept(o: Any?, o1: Any?) {
        when (type) {
            // Type 0 passes the stored listener holder and request to the location client together
            // with the caller's completion source.
            0 -> (o as LocationClient).requestLocationUpdates(
                owner as LocationListenerHolder,
                extra as LocationRequest,
                o1 as TaskCompletionSource<Any?>
            )
            else -> {
                val listener = owner as RemoteListener
                val source = o1 as TaskCompletionSource<Any?>
                val client: BaseClient = o as RemoteClient
                // The callback binder carries both the listener and the completion source to the
                // remote side.
                val callback = RemoteCallback(listener, source)
                val service: BaseProxy = client.getService() as RemoteServiceProxy
                val request = extra as RemoteRequest
                // The parcel is written in a fixed order (interface token, callback binder,
                // request, then a null binder), which the receiving side must read in the same
                // order, so reordering these writes breaks the call.
                val parcel: Parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                parcel.writeStrongBinder(callback)
                ParcelCodec.writeParcelable(parcel, request)
                parcel.writeStrongBinder(null)
                service.transact(parcel, 2)
            }
        }
    }

    fun groupValues(): List<*> {
        // The list is built on the first call and reused after that, so every call returns the
        // same list object tied to this helper.
        if (extra as GroupValuesList? == null) {
            extra = GroupValuesList(this)
        }
        return extra as GroupValuesList
    }

    // Looks up a string resource by name in the stored resource package.
    fun getString(name: String): String? {
        val packageName = extra as String?
        val resources = owner as Resources
        // getIdentifier returns 0 when no string of that name exists in the package; that case
        // gives null instead of a Resources.NotFoundException.
        val identifier = resources.getIdentifier(name, "string", packageName)
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    override fun onError(o: Any?) {
        when (type) {
            5 -> {
                // The message depends on the error class: cancellation, no account on the device,
                // or any other failure. The code string separates only cancellation; the other two
                // cases share GOOGLE_CREDENTIAL_UNAVAILABLE.
                val error = o as CredentialError
                val resultHelper = owner as PluginCall
                val cancelled = error is CancelledError
                resultHelper.i(
                    error,
                    if (cancelled) "Inicio con Google cancelado." else if (error is NoCredentialError) "No hay una cuenta de Google disponible en este dispositivo." else "No fue posible abrir el selector de Google.",
                    if (cancelled) "GOOGLE_SIGN_IN_CANCELLED" else "GOOGLE_CREDENTIAL_UNAVAILABLE"
                )
            }
            else -> {
                // The toast uses the context in extra and appears before the activity in owner is
                // finished with RESULT_CANCELED and the reason cancelled, the same outcome as the
                // non-5 branch of onResult.
                Toast.makeText(
                    extra as Context,
                    "Cuenta cerrada. Ya puedes elegir otra cuenta de Google.",
                    Toast.LENGTH_SHORT
                )
                    .show()
                val fragment = owner as DriverRegistrationActivity
                fragment.finishWithResult(Activity.RESULT_CANCELED, "cancelled")
            }
        }
    }

    // Sends a telemetry record at most once every 30 minutes.
    @Synchronized
    fun logEvent(status: Int, startMillis: Long, endMillis: Long) {
        // This method only reads the timestamp; the failure listener added below receives this
        // helper and the current time.
        val lastLogTime = extra as AtomicLong
        // elapsedRealtime counts from boot and is not changed by clock adjustments, so setting the
        // wall clock does not shift the interval.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Once a time is stored, more than 1,800,000 ms must pass: with the last time at
        // 1,000,000, a call at 2,900,000 logs and a call at 2,700,000 does not.
        if (lastLogTime.get() == -1L || elapsedRealtime - lastLogTime.get() > TimeUnit.MINUTES.toMillis(30L)) {
            (owner as TelemetryLoggingClient)
                .log(TelemetryBatch(0, Arrays.asList(MethodInvocationRecord(24335, status, 0, startMillis, endMillis, null, null, 0, -1))))
                .addOnFailureListener(TelemetryFailureListener(this, elapsedRealtime, 0))
            return
        }
    }

    override fun get(): Any? {
        // Each call asks both providers again and returns a new LocationTracker; nothing is cached
        // here.
        val source = (owner as Provider).get() as LocationSource
        val store = (extra as Provider).get() as LocationStore
        return LocationTracker(source, store)
    }

    override fun onCanceled() {
        val client = owner as LocationClient
        val listenerKey = extra as k_2
        // A RemoteException while removing the updates is swallowed, so token cancellation never
        // throws out of this callback.
        try {
            client.removeLocationUpdates(listenerKey, true, TaskCompletionSource<Any?>())
        } catch (unused: RemoteException) {
        }
    }

    override fun onResult(o: Any?) {
        when (type) {
            5 -> {
                val response = o as CredentialResponse
                val dorravexNativePlugin = extra as DorravexNativePlugin
                val resultHelper = owner as PluginCall
                val typedCredential = response.credential
                // Only a custom credential whose type string is the Google ID token type goes on
                // to sign-in; any other credential ends the call with
                // GOOGLE_CREDENTIAL_UNSUPPORTED.
                if (typedCredential !is CustomCredential || !(typedCredential.a as String).equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
                    resultHelper.i(
                        null,
                        "Google devolvio una credencial no compatible.",
                        "GOOGLE_CREDENTIAL_UNSUPPORTED"
                    )
                } else {
                    try {
                        val googleIdTokenCredential: IdTokenCredential = androidx.activity.l_2.a(typedCredential.b as Bundle)
                        val idToken = googleIdTokenCredential.idToken
                        // The Firebase credential is built from the ID token alone, with null as
                        // its second value.
                        val result = GoogleCredential(idToken, null)
                        // Sign-in runs asynchronously, so this method returns before it finishes;
                        // the success and failure handlers both receive the plugin and the call,
                        // and the failure handler also gets the credential and the parsed token.
                        val task = FirebaseAuth.getInstance().signInWithCredential(result)
                        val onSuccess = SignInSuccessHandler(dorravexNativePlugin, resultHelper, 11)
                        task.addOnSuccessListener(SuccessListenerAdapter(onSuccess, 14))
                            .addOnFailureListener(SignInFailureListener(dorravexNativePlugin, result, googleIdTokenCredential, resultHelper, 1))
                    } catch (e: IdTokenParsingException) {
                        // A credential bundle that fails to parse ends the call with
                        // GOOGLE_ID_TOKEN_INVALID before any sign-in starts.
                        resultHelper.i(
                            e,
                            "Google devolvio una respuesta invalida.",
                            "GOOGLE_ID_TOKEN_INVALID"
                        )
                    }
                }
            }
            else -> {
                // For a non-5 instance, a delivered result also finishes the activity as
                // cancelled.
                val fragment = owner as DriverRegistrationActivity
                fragment.finishWithResult(Activity.RESULT_CANCELED, "cancelled")
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        val rpc = owner as MessagingRpc
        val bundle = extra as Bundle
        // A failed task is passed on unchanged so that its exception reaches the next stage.
        if (!task.isSuccessful) {
            return task
        }
        val result = task.result as Bundle?
        return if (result != null && result.containsKey("google.messenger")) {
            rpc.sendRequest(bundle).onSuccessTask(DirectExecutors.DIRECT, MessengerContinuation.INSTANCE)
        } else task
    }

    override fun toString(): String {
        // Only type 2 instances print their url; all others use the default Object form.
        return if (type != 2) super.toString() else "Request{url=" + (owner as RequestUrl) + "}"
    }

    companion object {
        /**
         * The single cached helper for the storage keyset: owner holds its name and extra holds
         * the keyset.
         */
        var instance: AuthHelper? = null

        fun getInstance(context: Context, str: String?): AuthHelper {
            val current = instance
            // Objects.equals treats two nulls as equal, so a null name reuses a cached null-named
            // instance; any other change of name builds a new keyset and replaces the cache.
            if (current == null || !Objects.equals(
                    current.owner as String?,
                    str
                )
            ) {
                var keyset: o2_2?
                try {
                    e4_2.a()
                    keyset = createKeyset(context, str)
                } catch (e: GeneralSecurityException) {
                    // Both kinds of failure still produce an instance, and its keyset is null if
                    // recovery fails.
                    keyset = handleKeysetError(context, str, e)
                } catch (e2: IOException) {
                    keyset = handleKeysetError(context, str, e2)
                }
                instance = AuthHelper(12, str, keyset)
            }
            return instance!!
        }

        // Clears a broken keyset once and tries again; IO errors give up at once.
        private fun handleKeysetError(context: Context, str: String?, exception: Exception): o2_2? {
            Logs.logWithMessage("Exception encountered during crypto setup:\n", exception.message, "FirebearStorageCryptoHelper")
            // An IOException is only logged and gives null, with no retry.
            if (exception !is GeneralSecurityException) {
                return null
            }
            // Removing the stored keyset entry lets createKeyset start fresh. apply changes the
            // in-memory preferences at once, so the retry below already sees the entry gone.
            context.getSharedPreferences("com.google.firebase.auth.api.crypto.$str", 0).edit()
                .remove("StorageCryptoKeyset").apply()
            return try {
                // Only one retry is made; a second failure of either kind is logged and gives
                // null.
                createKeyset(context, str)
            } catch (e: GeneralSecurityException) {
                Logs.logWithMessage("Exception encountered during second attempt to crypto setup:\n", e.message, "FirebearStorageCryptoHelper")
                null
            } catch (e2: IOException) {
                Logs.logWithMessage("Exception encountered during second attempt to crypto setup:\n", e2.message, "FirebearStorageCryptoHelper")
                null
            }
        }

        @Throws(IOException::class, GeneralSecurityException::class)
        fun createKeyset(context: Context?, str: String?): o2_2 {
            val u = u_2()
            // The preference file name uses the same prefix that handleKeysetError uses when it
            // clears the keyset entry.
            val s = IdFormatter.concat("com.google.firebase.auth.api.crypto.", str)
            // This check runs after the name is built, so a null context fails here with
            // IllegalArgumentException.
            if (context == null) {
                throw IllegalArgumentException("need an Android context")
            }
            // The builder receives the context, the entry name StorageCryptoKeyset, the preference
            // file name and, further down, the key URI; f() is called only after all of these are
            // set.
            u.d = context
            u.a = "StorageCryptoKeyset"
            u.b = s
            u.g = f4_2.b
            val s2 = IdFormatter.concat("android-keystore://firebear_main_key_id_for_storage_crypto.", str)
            if (!s2.startsWith("android-keystore://")) {
                throw IllegalArgumentException("key URI must start with android-keystore://")
            }
            u.c = s2
            return u.f()
        }
    }
}
