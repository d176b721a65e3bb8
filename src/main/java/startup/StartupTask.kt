/*
 * Runs one startup or cleanup job per instance, chosen in run by the kind given to the
 * constructor. The jobs are app locale setup on newer Android, installing a security provider from
 * the UI thread, writing a profile, and ending a speech session by clearing OfferSpeech state and
 * releasing focus. Kind 2 only schedules a new kind 3 task on its own executor, so profile writing
 * never runs on the caller's thread.
 */
package startup

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import com.google.android.gms.common.internal.Preconditions
import profile.ProfileExecutor
import profile.ProfileWriter
import provider.ProviderInstallTask
import security.InstallListener
import app.dorravex.OfferSpeech
import storage.LocaleStorage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class StartupTask(@JvmField val context: Context, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (Build.VERSION.SDK_INT >= 33) {
                    val componentName = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    val componentEnabledSetting = context.packageManager.getComponentEnabledSetting(componentName)
                    // Enabling the component below makes this check fail on later runs, so stored
                    // locales are applied only while the component is not yet enabled.
                    if (componentEnabledSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        val localeTags = LocaleDelegate.currentLocales().wrapper.localeList
                        // Stored locales are applied only when the system holds no app locales, so
                        // a choice already made there is kept.
                        if (localeTags.isEmpty()) {
                            val defaultLocales = LocaleStorage.readLocales(context)
                            context.getSystemService("locale")?.let { LocaleManagerCalls.setLocales(it, LocaleListCalls.fromTags(defaultLocales)) }
                        }
                        context.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                    }
                }
                // Set on every path, including devices below API 33 where nothing else is done.
                LocaleDelegate.syncChecked = true
            }
            1 -> {
                val listener = InstallListener()
                Preconditions.checkNotNull(context, "Context must not be null")
                // Fails fast off the main thread before the install task starts.
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    throw IllegalStateException("Must be called on the UI thread")
                }
                ProviderInstallTask(context, listener).execute()
            }
            2 -> {
                // With core size 0 and at most one thread, the pool starts a single worker for the
                // task and, with zero keep-alive, lets it end once the queue is empty.
                ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
                    .execute(StartupTask(context, 3))
            }
            3 -> {
                ProfileWriter.write(context, ProfileExecutor(0), ProfileWriter.SILENT_CALLBACK, false)
            }
            4 -> {
                OfferSpeech.offerResult = null
                OfferSpeech.speechId = null
                OfferSpeech.tts?.stop()
                OfferSpeech.abandonFocus(context.applicationContext)
            }
            5 -> {
                OfferSpeech.abandonFocus(context)
            }
            else -> {
                OfferSpeech.abandonFocus(context)
            }
        }
    }
}
