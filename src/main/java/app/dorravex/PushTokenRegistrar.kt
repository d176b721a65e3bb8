package app.dorravex

import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Registra el token push del dispositivo en el backend (`registerPushToken`).
 *
 * DEDUPLICACIÓN: Usa un lock en memoria ([pendingTask]) para evitar múltiples llamadas simultáneas.
 * Si ya hay una llamada en progreso, retorna la misma Task para que todos esperen el resultado.
 */
object PushTokenRegistrar {

    /**
     * Executor dedicado para operaciones blocking de Firebase.
     */
    private val blockingExecutor: ExecutorService = Executors.newSingleThreadExecutor(
        DorravexThreadFactory(3)
    )

    /**
     * Lock en memoria para deduplicar llamadas concurrentes.
     * Si ya hay un registro en progreso, todas las llamadas adicionales esperan el mismo resultado.
     */
    @Volatile
    internal var pendingTask: Task<*>? = null

    /**
     * Clave del registro que está en progreso.
     * Evita registros duplicados mientras uno está en curso.
     */
    @Volatile
    internal var pendingRegistrationKey: String? = null

    /**
     * Espera a que Firebase Auth tenga usuario cargado, obtiene el token y lo registra.
     * Con [forceTokenRefresh] se ignora la caché del último registro.
     */
    fun registerWhenSignedIn(context: Context, forceTokenRefresh: Boolean): Task<*> {
        // Tasks.await blocks, so the wait runs on the single-thread executor; calling it on the
        // main thread throws.
        val authTaskSource = TaskCompletionSource<FirebaseUser>()
        blockingExecutor.execute {
            try {
                val auth = FirebaseAuth.getInstance()
                Tasks.await(auth.authStateReady())
                val user = auth.currentUser
                if (user == null) {
                    // With no user the chain fails here, so no token is fetched and nothing is
                    // registered.
                    authTaskSource.trySetException(
                        IllegalStateException("Usuario no autenticado en el dispositivo.")
                    )
                } else {
                    authTaskSource.trySetResult(user)
                }
            } catch (error: Exception) {
                authTaskSource.trySetException(error)
            }
        }
        return authTaskSource.task
            .continueWithTask { priorTask ->
                if (!priorTask.isSuccessful) {
                    // The original auth error is passed on as it is; the fallback only covers a
                    // failed task that has no exception.
                    Tasks.forException<String>(priorTask.exception ?: IllegalStateException("Auth check failed"))
                } else {
                    FirebaseMessaging.getInstance().token
                }
            }
            .continueWithTask { tokenTask ->
                if (!tokenTask.isSuccessful) {
                    Tasks.forException<Any?>(tokenTask.exception ?: IllegalStateException("Token fetch failed"))
                } else {
                    // Removing the stored key makes the cache check in register miss, so the same
                    // token is sent again even within six hours.
                    if (forceTokenRefresh) {
                        context.getSharedPreferences("dorravex_push", Context.MODE_PRIVATE)
                            .edit()
                            .remove("last_sync_key")
                            .apply()
                    }
                    // register returns Task<*>; the cast only lets it serve as this continuation's
                    // result.
                    @Suppress("UNCHECKED_CAST")
                    register(context, tokenTask.result) as Task<Any?>
                }
            }
    }

    /**
     * Da de baja el token push (`unregisterPushToken`) sin cerrar sesión.
     *
     * Si no hay installation id guardado o no hay usuario autenticado, no hace nada.
     */
    fun unregister(context: Context): Task<*> {
        // Same preferences file and keys as register, so unregistering and registering share one
        // sync cache.
        val preferences = context.getSharedPreferences("dorravex_push", Context.MODE_PRIVATE)
        // With no stored installation id the task completes with null instead of failing.
        val installationId = preferences.getString("installation_id", null)
            ?: return Tasks.forResult(null)
        if (FirebaseAuth.getInstance().currentUser == null) {
            return Tasks.forResult(null)
        }
        return FirebaseFunctions.getInstance()
            .getHttpsCallable("unregisterPushToken")
            .call(mapOf("installationId" to installationId, "platform" to "android"))
            .addOnSuccessListener {
                // Both keys are cleared only on success, so the next register call sends the token
                // again instead of hitting the cache.
                preferences.edit().remove("last_sync_key").remove("last_sync_at").apply()
            }
    }

    /**
     * Registra el token del dispositivo si no hubo registro reciente del mismo.
     *
     * DEDUPLICACIÓN: cache de 6 horas + lock en memoria para evitar llamadas simultáneas.
     * Si ya hay una llamada en progreso con la misma clave, retorna la misma Task en lugar
     * de iniciar una nueva.
     */
    fun register(context: Context, token: String?): Task<*> {
        // With no user the call completes with null and sends nothing, the same result as a cache
        // hit.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            return Tasks.forResult(null)
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older devices fall back to the int versionCode.
        val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }
        val payload = mapOf(
            "installationId" to token,
            "platform" to "android",
            "appVersion" to packageInfo.versionName.orEmpty(),
            "buildNumber" to buildNumber,
            "distribution" to "direct",
            "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "locale" to Locale.getDefault().toLanguageTag(),
        )
        // The key joins three values with "|", for example "abc|tok|42". A change in any of them,
        // such as a new token or build, misses the cache.
        val registrationKey = "${currentUser.uid}|$token|$buildNumber"
        val preferences = context.getSharedPreferences("dorravex_push", Context.MODE_PRIVATE)
        // 0 when no sync has been recorded.
        val lastSyncAt = preferences.getLong("last_sync_at", 0L)

        // CACHE CHECK: Verifica si ya se registró el mismo token recientemente
        if (preferences.getString("last_sync_key", null) == registrationKey &&
            System.currentTimeMillis() - lastSyncAt in 0L until 21_600_000L
        ) {
            // Cache hit means the same key was synced less than 21,600,000 ms (6 h) ago. A
            // negative difference, from a clock set back, falls outside the range and registers
            // again.
            return Tasks.forResult(null)
        }

        // Verifica si hay una llamada en progreso con la misma configuración
        synchronized(this) {
            val existingTask = pendingTask
            // Only an unfinished task with the same key is shared; a different key or a completed
            // task starts a new call.
            if (existingTask != null && pendingRegistrationKey == registrationKey && !existingTask.isComplete) {
                return existingTask
            }

            // No hay llamada en progreso, crea una nueva
            val registrationTask = FirebaseFunctions.getInstance()
                .getHttpsCallable("registerPushToken")
                .call(payload)

            // Guarda la clave de registro y la task en memoria
            pendingRegistrationKey = registrationKey
            pendingTask = registrationTask

            // Configura los listeners para guardar el resultado
            registrationTask
                .addOnSuccessListener {
                    // The cache is written only on success, so a failed call is not cached and the
                    // next register call sends it again.
                    preferences.edit()
                        .putString("last_sync_key", registrationKey)
                        .putLong("last_sync_at", System.currentTimeMillis())
                        .apply()
                }
                // Si falla, limpia el lock para permitir reintentos
                .addOnFailureListener(FailureHandler(registrationKey, 0))

            return registrationTask
        }
    }
}
