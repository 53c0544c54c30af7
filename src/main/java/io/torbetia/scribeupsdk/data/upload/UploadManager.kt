/*
 * Queues a one-time WorkManager job that runs UploadWorker, passing the HTML upload URL and the
 * local file path as input data. The job waits for a network connection. Every call adds its job
 * to one named queue, so uploads run one after another. A failure to queue is logged and never
 * thrown to the caller.
 */
package io.torbetia.scribeupsdk.data.upload

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File

/**
 * Encapsulates *how* bundles are queued for background upload.
 * Uses WorkManager + UploadWorker.
 */
object UploadManager {

    /**
     * @param context Any Android [Context]
     * @param urls Map from pre‑signed URL endpoints; the "sdk_html" entry is
     *             the upload target for the HTML file
     * @param htmlFile Optional HTML file to upload
     */
    fun enqueue(
        context: Context, 
        urls: Map<String, String>,
        htmlFile: File?
    ) {
        // htmlFileSize reads "0" when no file is given. It also reads "0" when the path does not
        // exist, because File.length returns 0 for a missing file.
        TorbeTiaLog.log(
            message = "Queueing background upload job",
            data = mapOf(
                "evt_id" to "UPM_010_a",
                "hasHtmlUrl" to urls.containsKey("sdk_html").toString(),
                "hasHtmlFile" to (htmlFile?.exists() ?: false).toString(),
                "htmlFileSize" to (htmlFile?.length()?.toString() ?: "0")
            )
        )
        
        // A missing "sdk_html" entry stores a null URL, and a null file stores an empty path;
        // UploadWorker treats either one as missing and skips the upload.
        val data = workDataOf(       // <-- build Data from Pairs
            UploadWorker.KEY_URL_HTML to urls["sdk_html"],
            UploadWorker.KEY_HTML_PATH to (htmlFile?.absolutePath ?: "")
        )

        // If the app's expedited quota is used up, the job still runs as ordinary background work
        // instead of being rejected.
        val req = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(data)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // Errors from getInstance or enqueueUniqueWork are caught and logged here, so the caller
        // learns nothing about them.
        try {
            // APPEND places this request at the end of the "torbetia-sdk-uploads" chain, so it
            // runs only after the jobs queued before it.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "torbetia-sdk-uploads",
                    ExistingWorkPolicy.APPEND,
                    req
                )
            
            // The request's id is set when build() runs, so it can be logged before the work
            // starts.
            TorbeTiaLog.log(
                message = "Upload job successfully queued",
                data = mapOf(
                    "evt_id" to "UPM_020_a",
                    "workId" to req.id.toString()
                )
            )
        } catch (e: Exception) {
            TorbeTiaLog.log(
                message = "Failed to queue upload job: ${e.message}",
                level = TorbeTiaLog.Level.ERROR,
                data = mapOf(
                    "evt_id" to "UPM_030_a",
                    "error" to (e.message ?: "Unknown error"),
                    "errorType" to e::class.simpleName
                )
            )
        }
    }
}
