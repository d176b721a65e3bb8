/*
 * Turns changes in a document upload's work list into status messages for the page, sent through
 * the activity.
 */
package workstatus

import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Follows one document upload's work and tells the page when it starts, ends or is cancelled;
 * with KEEP the work may be an earlier request for the same file. Each state is told once, so a
 * finished work tells nothing more.
 */
class UploadStatusCallback(
    val activity: DriverRegistrationActivity,
    val documentType: String,
    val request: OneTimeWorkRequest,
) : Observer<List<WorkInfo>> {
    /**
     * The last state seen, so repeated emissions of the same state post nothing; null until the
     * first emission.
     */
    private var lastState: WorkInfo.State? = null

    override fun onChanged(value: List<WorkInfo>) {
        // Prefers this request's own work. When KEEP kept an earlier request, the ids differ, so
        // the last entry stands in. An empty list posts nothing.
        val info = value.firstOrNull { it.id == request.id } ?: value.lastOrNull() ?: return
        if (info.state == lastState) return
        lastState = info.state
        // ENQUEUED and BLOCKED are recorded as the last state but post nothing.
        when (info.state) {
            WorkInfo.State.RUNNING -> activity.postUploadStatus(documentType, "uploading", "Subiendo el archivo\u2026")
            WorkInfo.State.SUCCEEDED -> activity.postUploadStatus(documentType, "uploaded", "Archivo recibido.")
            WorkInfo.State.FAILED -> activity.postUploadStatus(documentType, "failed", "No pudimos subir el archivo. Elígelo nuevamente.")
            WorkInfo.State.CANCELLED -> activity.postUploadStatus(documentType, "cancelled", "La subida se canceló. Elige el archivo nuevamente.")
            else -> {}
        }
    }
}
