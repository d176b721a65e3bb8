/*
 * Uploads one driver document from local storage to Firebase Storage under the driver's private
 * path, as a blocking WorkManager job. Input data supplies uid, document type, local path and
 * content type. The worker validates them, checks that the signed-in user matches uid, and waits
 * up to 90 s for the upload. The local file is kept only while a retry is pending and is deleted
 * once the job succeeds after uploading or gives up.
 */
package pe.dorravex.app

import android.content.Context
import androidx.core.net.toUri
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import java.io.File
import java.util.concurrent.TimeUnit

class DriverDocumentUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val uid = inputData.getString("uid").orEmpty()
        val documentType = inputData.getString("documentType").orEmpty()
        val localPath = inputData.getString("localPath").orEmpty()
        val contentType = inputData.getString("contentType").orEmpty()
        val file = File(localPath)
        // A named file that no longer exists is treated as already handled and succeeds; a blank
        // path passes this check and fails below.
        if (localPath.isNotBlank() && !file.exists()) return Result.success()

        if (uid.isBlank() || documentType !in documentTypes || !file.isFile || file.length() <= 0) {
            if (file.isFile) file.delete()
            return Result.failure()
        }
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid
        if (currentUid != uid) {
            // Attempts 0 through 3 retry, giving sign-in up to five runs before the file is
            // deleted.
            if (runAttemptCount < 4) return Result.retry()
            file.delete()
            return Result.failure()
        }
        return try {
            // The millisecond prefix keeps repeated uploads of the same type apart. Characters
            // other than letters, digits, dot, underscore and hyphen become underscores, so my doc
            // (1).jpg becomes my_doc__1_.jpg.
            val remotePath =
                "driversPrivate/$uid/documents/$documentType/${System.currentTimeMillis()}_" +
                file.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val storage = FirebaseStorage.getInstance()
            val reference = storage.reference.child(remotePath)
            val metadata = StorageMetadata.Builder()
                .setContentType(contentType)
                .build()
            // Blocks the worker thread. A timeout throws and is handled below as a retryable
            // error.
            Tasks.await(reference.putFile(file.toUri(), metadata), 90, TimeUnit.SECONDS)
            file.delete()
            Result.success(workDataOf("remotePath" to remotePath, "documentType" to documentType))
        } catch (error: Exception) {
            // Walks the cause chain, so a not-authorized StorageException wrapped by Tasks.await
            // is still found. That case fails at once without a retry.
            val notAuthorized = generateSequence<Throwable>(error) { it.cause }
                .filterIsInstance<StorageException>()
                .any { it.errorCode == StorageException.ERROR_NOT_AUTHORIZED }
            if (notAuthorized) {
                file.delete()
                Result.failure()
            } else if (runAttemptCount < 5) {
                Result.retry()
            } else {
                file.delete()
                Result.failure()
            }
        }
    }

    companion object {
        /**
         * Any documentType outside this set fails the job and deletes the file.
         */
        @JvmField
        val documentTypes = setOf(
            "dni",
            "licencia",
            "licencia_frontal",
            "licencia_posterior",
            "soat",
            "rostro",
            "tarjeta",
            "vehiculo_frontal",
            "vehiculo_lateral",
        )
    }
}
