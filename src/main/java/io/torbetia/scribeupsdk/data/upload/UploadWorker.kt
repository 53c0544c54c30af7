/*
 * Runs one queued upload under WorkManager, using the URL and path that UploadManager stored under
 * the companion keys. It deletes the local file only after LoggingRepository.uploadHtmlFile
 * returns. Any exception becomes Result.retry, so the job is rescheduled and the file is kept;
 * missing inputs or a missing file end in success. It also supplies the notification shown when
 * the job runs in the foreground.
 */
package io.torbetia.scribeupsdk.data.upload

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.di.kodein
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance

/**
 * Background worker that uploads the queued HTML file and deletes it afterwards.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    // Manual retrieval from the TorbeTia Kodein node
    private val repo: LoggingRepository =
        kodein.direct.instance()

    /**
     * This runs on Dispatchers.IO because the file checks and the upload are blocking I/O.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TorbeTiaLog.log(
            message = "Starting background upload worker",
            data = mapOf(
                "evt_id" to "UPL_010_a",
                "workerId" to id.toString()
            )
        )
        
        // A throw anywhere in this block becomes a failure, and the fold below turns that failure
        // into retry rather than letting it escape doWork.
        runCatching {
            val urlHtml = inputData.getString(KEY_URL_HTML)
            val htmlFilePath = inputData.getString(KEY_HTML_PATH)
            
            TorbeTiaLog.log(
                message = "Processing upload job",
                data = mapOf(
                    "evt_id" to "UPL_020_a",
                    "hasHtmlUrl" to (urlHtml != null).toString(),
                    "hasHtmlPath" to (htmlFilePath != null && htmlFilePath.isNotBlank()).toString()
                )
            )

            // A blank path counts as missing. UploadManager writes "" when it had no file, so that
            // job ends in the skip branch with success.
            if (urlHtml != null && htmlFilePath != null && !htmlFilePath.isNullOrBlank()) {
                val htmlFile = File(htmlFilePath)
                // A missing file only logs a warning, and the job still succeeds, so it is not
                // retried.
                if (htmlFile.exists()) {
                    TorbeTiaLog.log(
                        message = "Starting HTML file upload",
                        data = mapOf(
                            "evt_id" to "UPL_030_a",
                            "filePath" to htmlFilePath,
                            "fileSize" to htmlFile.length().toString()
                        )
                    )
                    
                    repo.uploadHtmlFile(htmlFile, urlHtml)
                    
                    TorbeTiaLog.log(
                        message = "HTML file upload completed, deleting local file",
                        data = mapOf(
                            "evt_id" to "UPL_040_a",
                            "filePath" to htmlFilePath
                        )
                    )
                    // Execution reaches this line only when the upload did not throw; a failed
                    // upload keeps the file for the retried run.
                    htmlFile.delete()
                } else {
                    TorbeTiaLog.log(
                        message = "HTML file not found for upload",
                        level = TorbeTiaLog.Level.WARN,
                        data = mapOf(
                            "evt_id" to "UPL_050_a",
                            "filePath" to htmlFilePath
                        )
                    )
                }
            } else {
                TorbeTiaLog.log(
                    message = "Skipping upload - missing URL or path",
                    level = TorbeTiaLog.Level.WARN,
                    data = mapOf("evt_id" to "UPL_060_a")
                )
            }
        }.fold(
            onSuccess = { 
                TorbeTiaLog.log(
                    message = "Upload worker completed successfully",
                    data = mapOf("evt_id" to "UPL_070_a")
                )
                Result.success() 
            },
            onFailure = {
                TorbeTiaLog.log(
                    message = "Upload worker failed: ${it.message}",
                    level = TorbeTiaLog.Level.ERROR,
                    data = mapOf(
                        "evt_id" to "UPL_080_a",
                        "error" to (it.message ?: "Unknown error"),
                        "errorType" to it::class.simpleName
                    )
                )
                Result.retry()
            }
        )
    }

    /**
     * UploadManager queues this work as expedited; before Android 12 WorkManager runs it as a
     * foreground service and asks here for the notification to show.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Android 8 and later need the channel to exist before posting to it. Creating it again
        // with the same ID reuses the existing channel.
        NotificationManagerCompat.from(applicationContext).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Uploads")
                .build()
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading")
            .build()
        // The fixed NOTIFICATION_ID makes every foreground run use the same notification slot.
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    companion object {
        const val KEY_URL_JSON  = "url_json"
        const val KEY_URL_EVT   = "url_evt"
        /**
         * UploadManager writes, and doWork reads, these two keys; renaming one side alone would
         * make every job skip its upload.
         */
        const val KEY_URL_HTML  = "url_html"
        const val KEY_HTML_PATH = "html_path"
        private const val CHANNEL_ID = "torbetia-sdk-uploads"
        private const val NOTIFICATION_ID = 7301
    }
}
