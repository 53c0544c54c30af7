/*
 * Uploads a local file to a caller-supplied URL through S3Api and logs the start, the success or
 * the failure of each upload with its own event id. The two methods differ only in the content
 * type, which is used both as the body's media type and as the explicit first argument to upload.
 * A failure is logged and then rethrown, so callers must still handle the exception themselves.
 */
package io.torbetia.scribeupsdk.data.repository

import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Repository for uploading log and HTML files to a given URL through [S3Api].
 */
internal class LoggingRepository(
    private val s3Api: S3Api
) {
    /**
     * Sends the file as application/json. An exception from building the body or from the upload
     * is logged with its class name and message, then propagates unchanged.
     */
    suspend fun uploadLogFile(file: File, url: String) {
        TorbeTiaLog.log("Starting log file upload", data = mapOf(
            "evt_id" to "LGR_010_a",
            "fileSize" to file.length().toString(),
            "fileName" to file.name
        ))
        
        try {
            val requestBody = file.asRequestBody("application/json".toMediaTypeOrNull())
            val response = s3Api.upload("application/json", url, requestBody)
            // The response is nullable. When it is null, the safe call yields null and toString()
            // records the text "null" rather than a size.
            TorbeTiaLog.log("Log file upload completed successfully", data = mapOf(
                "evt_id" to "LGR_020_a",
                "responseSize" to response?.contentLength().toString()
            ))
        } catch (e: Exception) {
            TorbeTiaLog.log("Log file upload failed: ${e.message}", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                "evt_id" to "LGR_030_a",
                "error" to (e.message ?: "Unknown error"),
                "errorType" to e::class.simpleName,
                "fileName" to file.name
            ))
            // Rethrowing keeps the failure visible to the caller; the log entry alone does not
            // stop it.
            throw e
        }
    }

    /**
     * Behaves the same as uploadLogFile, but sends the file with text/html as both the media type
     * and the upload argument.
     */
    suspend fun uploadHtmlFile(file: File, url: String) {
        TorbeTiaLog.log("Starting HTML file upload", data = mapOf(
            "evt_id" to "LGR_040_a",
            "fileSize" to file.length().toString(),
            "fileName" to file.name
        ))
        
        try {
            val requestBody = file.asRequestBody("text/html".toMediaTypeOrNull())
            val response = s3Api.upload("text/html", url, requestBody)
            TorbeTiaLog.log("HTML file upload completed successfully", data = mapOf(
                "evt_id" to "LGR_050_a",
                "responseSize" to response?.contentLength().toString()
            ))
        } catch (e: Exception) {
            TorbeTiaLog.log("HTML file upload failed: ${e.message}", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                "evt_id" to "LGR_060_a",
                "error" to (e.message ?: "Unknown error"),
                "errorType" to e::class.simpleName,
                "fileName" to file.name
            ))
            throw e
        }
    }

}
