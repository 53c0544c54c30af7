/*
 * Wraps job calls to the TorbeTiaApi: updating a job's status, reading it back, and starting it.
 * Each method builds its URL from the env subdomain, a path ending in the jobId and "?sdk=true",
 * and sends the token as a Bearer header. Each outcome is logged with its own evt_id. Failures
 * come back as values rather than exceptions, and coroutine cancellation is rethrown. Each method
 * signals failure its own way: updateJobStatus returns a description string, getJobStatus returns
 * null, and startJob returns Result.Error.
 */
package io.torbetia.scribeupsdk.data.repository

import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException

import io.torbetia.scribeupsdk.isValidURL
import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.models.JobResponse
import io.torbetia.scribeupsdk.data.models.JobStatusPayload
import io.torbetia.scribeupsdk.data.models.SimpleSuccessResponse
import io.torbetia.scribeupsdk.data.models.StartJobPayload
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlinx.coroutines.CancellationException

/**
 * Holds no state beyond the injected api, so calls are independent of each other and may come in
 * any order.
 */
class JobRepository internal constructor(
    private val torbeTiaApi: TorbeTiaApi
) {

    // Returns null on success, otherwise an error description (empty when none is available)
    suspend fun updateJobStatus(
        token: String,
        jobId: String,
        status: String,
        env: String
    ): String? {
        val metadata = mapOf("status" to status)
        // Adding the two maps yields one metadata map carrying both evt_id and status.
        TorbeTiaLog.log("Updating job status", TorbeTiaLog.Level.INFO, metadata = mapOf("evt_id" to "SUA_080") + metadata, jobId = jobId)

        val serverUrl = "https://$env.api.torbetia.co"
        val path = "/api/v1/iris/update/$jobId"

        val queryParams = "?sdk=true"

        // Unlike getJobStatus, this URL is not passed through isValidURL before the request.
        val url = serverUrl + path + queryParams

        try {
            val jobStatus = JobStatusPayload(status)

            val resp = torbeTiaApi.updateJobStatus("Bearer $token", url, jobStatus)

            if (resp == null) {
                TorbeTiaLog.log("No data returned when updating job status", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_110", "error" to "Response is null"), jobId = jobId)
                // An empty string rather than null, since null is reserved for success; callers
                // must test for null, not for emptiness.
                return ""
            } else {
                if (resp.success) {
                    TorbeTiaLog.log("Successfully updated job status", TorbeTiaLog.Level.INFO, metadata = mapOf("evt_id" to "SUA_120"), jobId = jobId)
                    return null
                } else {
                    TorbeTiaLog.log("Failed to decode job status update response", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_130", "error" to "Server returned success=false"), jobId = jobId)
                    // A body with success=false is reported the same way as a missing body, with
                    // no server detail.
                    return ""
                }
            }
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException thrown while building or sending the request lands
            // here, and its message (or the fallback) becomes the returned description.
            TorbeTiaLog.log("Failed to serialize job status update request", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_090", "error" to (e.message?:"JSON serialization error")), jobId = jobId)
            return e.message ?: "JSON serialization error"
        } catch (e: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // Reached only by exceptions not matched above; CancellationException is itself an
            // Exception, so its catch must stay earlier to be rethrown.
            TorbeTiaLog.log("Network error while updating job status", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_100", "error" to (e.message?:"Unknown network error")), jobId = jobId)
            return e.message ?: "Unknown network error"
        }
    }

    suspend fun getJobStatus(
        token: String,
        jobId: String,
        env: String
    ): JobResponse? {
        TorbeTiaLog.log("Getting job status", TorbeTiaLog.Level.INFO, metadata = mapOf("evt_id" to "SUA_020"), jobId = jobId)

        val serverUrl = "https://$env.api.torbetia.co"
        val path = "/api/v1/iris/jobs/$jobId"
        val queryParams = "?sdk=true"
        val url = serverUrl + path + queryParams

        // takeIf yields the URL when isValidURL accepts it, otherwise null, and the request is
        // then never sent.
        val validatedUrl = url.takeIf { it.isValidURL() }
        if (validatedUrl == null) {
            TorbeTiaLog.log("Failed to construct URL for job status", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_030", "error" to "Invalid URL constructed: $url"), jobId = jobId)
            return null
        }

        try {
            // Every failure path below also returns null, so a null result alone doesn't tell the
            // caller whether the request failed or the job was missing.
            val jobResponse = torbeTiaApi.getJobStatus("Bearer $token", validatedUrl)

            if (jobResponse != null) {
                TorbeTiaLog.log("Successfully retrieved job status", TorbeTiaLog.Level.INFO, metadata = mapOf("evt_id" to "SUA_060"), jobId = jobId)
            } else {
                TorbeTiaLog.log("Invalid server response while getting job status", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_050", "error" to "Null response from server"), jobId = jobId)
            }

            return jobResponse
        } catch (e: JsonSyntaxException) {
            // JsonSyntaxException is a subclass of JsonParseException, so it must be caught first
            // to be reached; both log SUA_070.
            TorbeTiaLog.log("Failed to decode job status response", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_070", "error" to (e.message?:"JSON decode error")), jobId = jobId)
            return null
        } catch (e: JsonParseException) {
            TorbeTiaLog.log("Failed to decode job status response", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_070", "error" to (e.message?:"JSON parse error")), jobId = jobId)
            return null
        } catch (e: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // Check if this is actually a JSON parsing error that wasn't caught by the specific catches above
            val message = e.message
            // Classifies by message text, ignoring case: "Unable to parse body" logs SUA_070,
            // while "timeout" falls through to SUA_040. Both paths return null, so only the log
            // differs.
            if (message != null && (
                message.contains("JSON", ignoreCase = true) ||
                message.contains("parse", ignoreCase = true) ||
                message.contains("deserialize", ignoreCase = true))) {
                TorbeTiaLog.log("Failed to decode job status response", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_070", "error" to (e.message ?: "JSON decode error")), jobId = jobId)
                return null
            }

            TorbeTiaLog.log("Network error while getting job status", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_040", "error" to (e.message?:"Unknown network error")), jobId = jobId)
            return null
        }
    }

    suspend fun startJob(
        token: String,
        jobId: String,
        sessionId: String,
        env: String
    ): Result<SimpleSuccessResponse> {
        // Checked before any request or jobId-tagged log; whitespace-only ids such as "  " are
        // rejected too, and code 0 stands for no HTTP status.
        if (jobId.isBlank()) {
            TorbeTiaLog.log("Missing or invalid jobId in job start request", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_210", "error" to "jobId is blank or missing"))
            return Result.Error(0, "jobId is required")
        }

        TorbeTiaLog.log("Starting job", TorbeTiaLog.Level.INFO, metadata = mapOf("evt_id" to "SUA_220"), jobId = jobId)

        val serverUrl = "https://$env.api.torbetia.co"
        // Same endpoint as updateJobStatus; only the payload type differs.
        val path = "/api/v1/iris/update/$jobId"
        val queryParams = "?sdk=true"
        val url = serverUrl + path + queryParams

        try {
            // The token travels both in the Authorization header and inside the body.
            val jobStartPayload = StartJobPayload(
                jobId = jobId,
                sessionId = sessionId,
                token = token
            )

            val resp = torbeTiaApi.startJob("Bearer $token", url, jobStartPayload)

            // isSuccessful is true for 2xx codes; a 2xx with an empty body is still treated as an
            // error below.
            if (resp.isSuccessful) {
                val responseBody = resp.body()
                if (responseBody != null) {
                    TorbeTiaLog.log("Successfully started job", TorbeTiaLog.Level.INFO, metadata = mapOf("evt_id" to "SUA_260"), jobId = jobId)
                    return Result.Success(responseBody, resp.code())
                } else {
                    TorbeTiaLog.log("No data returned from job start request", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_250", "error" to "Response body is null"), jobId = jobId)
                    return Result.Error(resp.code(), "No data returned from server")
                }
            } else {
                // The error body is read as a string once here; when absent, the log shows e.g.
                // "HTTP 404" but the Result.Error message is null.
                val errorBody = resp.errorBody()?.string()
                TorbeTiaLog.log("Failed to decode job start response", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_270", "error" to (errorBody ?: "HTTP ${resp.code()}")), jobId = jobId)
                return Result.Error(resp.code(), errorBody)
            }
        } catch (e: IllegalArgumentException) {
            TorbeTiaLog.log("Failed to serialize job start request", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_230", "error" to (e.message?:"JSON serialization error")), jobId = jobId)
            // Code 0 again marks that no HTTP response was obtained.
            return Result.Error(0, "Failed to serialize request")
        } catch (e: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            TorbeTiaLog.log("Network error while starting job", TorbeTiaLog.Level.ERROR, metadata = mapOf("evt_id" to "SUA_240", "error" to (e.message?:"Unknown network error")), jobId = jobId)
            // e.message may be null, so the Result.Error can carry no message at all.
            return Result.Error(0, e.message)
        }
    }
}
