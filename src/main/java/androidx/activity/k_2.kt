package androidx.activity

import android.webkit.WebChromeClient
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Merged runnables; [kind] selects the task. Kind 28 opens the file source chooser for a file
 * input once the page had time to name its document type.
 */
class k_2(val kind: Int, val a: Any?, val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            28 -> (a as DriverRegistrationActivity).showFileSourceChooser(b as WebChromeClient.FileChooserParams)
        }
    }
}
