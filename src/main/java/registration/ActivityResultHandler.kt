/*
 * Sends each picker result to the activity: a picked Uri for a pending upload type starts that
 * upload, any other picked Uri answers the page's file input, and no Uri cancels the input. The
 * camera's boolean result is paired with the Uri and file the activity stored before it launched
 * the camera.
 */
package registration

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import pe.dorravex.app.DriverDocumentUploadWorker
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Results of the registration screen's pickers, by [kind]: 0 the system file picker, 1 the photo
 * picker, 2 the camera, 3 the document scanner. A file for a pending upload type goes to
 * handleSelectedFile; a file for any other input goes back to the page; no file clears the chooser.
 */
class ActivityResultHandler(val activity: DriverRegistrationActivity, val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        val documentType = activity.pendingDocumentType
        if (kind == 2) {
            val uri = activity.pendingCameraUri
            val file = activity.pendingCameraFile
            if (result == true && documentType != null && uri != null) {
                // Cleared before the handoff so a later camera result cannot reuse this capture.
                activity.pendingCameraUri = null
                activity.pendingCameraFile = null
                activity.handleSelectedFile(documentType, uri, file)
            } else {
                activity.clearPendingFileChooser()
            }
            return
        }
        // For the other kinds, a result counts only with RESULT_OK. A single pick arrives in data,
        // and from a multi-pick only the first clip item is used.
        val uri = when (kind) {
            1 -> result as Uri?
            else -> (result as ActivityResult).takeIf { it.resultCode == Activity.RESULT_OK }?.data?.let { data -> data.data ?: data.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri }
        }
        if (uri != null && documentType in DriverDocumentUploadWorker.documentTypes) {
            activity.handleSelectedFile(documentType!!, uri, null)
        } else {
            if (uri != null) activity.fileChooserCallback?.onReceiveValue(arrayOf(uri))
            // Dropped on both paths so the page's callback is answered at most once.
            activity.fileChooserCallback = null
            activity.clearPendingFileChooser()
        }
    }
}
