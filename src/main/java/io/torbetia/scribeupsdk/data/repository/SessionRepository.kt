/*
 * Creates a session for a merchant on an environment-specific API host and turns every outcome
 * into a Result instead of an exception. It first checks merchantId, then builds the URL from env
 * and merchantId and sends a payload that carries the token as well. The reply is sorted into one
 * of four cases: a 2xx reply whose body has valid == true, any other 2xx reply, a non-404 error
 * reply with a body parsed as ErrorResponse, or a 404 or bodyless error. Thrown exceptions are
 * split into serialization errors, cancellation (rethrown) and all other failures.
 */
package io.torbetia.scribeupsdk.data.repository

import com.google.gson.GsonBuilder
import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.models.CreateSessionPayload
import io.torbetia.scribeupsdk.data.models.ErrorResponse
import io.torbetia.scribeupsdk.data.models.SessionResponse
import io.torbetia.scribeupsdk.data.models.standardizeError
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlinx.coroutines.CancellationException

internal class SessionRepository(
    private val torbeTiaApi: TorbeTiaApi
) {
    /**
     * Never throws on a failed call (a cancelled caller's cancellation is rethrown); every failure
     * path ends in Result.Error. Code 0 marks
     * failures with no HTTP status: blank merchantId, serialization or network errors.
     */
    suspend fun createSession(
        cookies: List<Map<String, Any>>,
        merchantId: String,
        jobId: String,
        attempt: Int,
        context: Map<String, String>,
        token: String,
        env: String
    ): Result<SessionResponse> {
        // Validate merchantId
        if (merchantId.isBlank()) {
            TorbeTiaLog.log("Missing or invalid merchant_id in session creation", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                "evt_id" to "SUA_140",
                "error" to "merchant_id is blank or missing"
            ))
            // Returns before any URL is built or request is sent; whitespace-only ids such as " "
            // count as blank too.
            return Result.Error(0, "merchant_id is required")
        } else {
            TorbeTiaLog.log("Creating session", level = TorbeTiaLog.Level.INFO, data = mapOf(
                "evt_id" to "SUA_150",
                "merchant_id" to merchantId
            ))
        }

        // Construct URL
        val url = "https://${env}.api.sdkhost.example/api/v1/iris/sessions/$merchantId"

        try {
            // The token travels twice: as the Bearer authorization header and as authToken inside
            // the request body.
            val response = torbeTiaApi.createSession(
                authorization = "Bearer $token",
                sessionUrl = url,
                request = CreateSessionPayload(
                    authToken = token,
                    merchantId = merchantId,
                    jobId = jobId,
                    attempt = attempt,
                    context = context,
                    cookies = cookies
                )
            )

            // isSuccessful is true only for HTTP status codes 200 through 299.
            if (response.isSuccessful) {
                // A null body, a null valid flag and valid == false all fail this check, so the !!
                // below cannot meet a null body.
                if (response.body()?.valid == true) {
                    TorbeTiaLog.log("Successfully created session", level = TorbeTiaLog.Level.INFO, data = mapOf(
                        "evt_id" to "SUA_190",
                        "merchant_id" to merchantId
                    ))
                    return Result.Success(response.body()!!, response.code())
                } else {
                    TorbeTiaLog.log("Failed to decode session creation response", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                        "evt_id" to "SUA_200",
                        "error" to "Session response is invalid"
                    ))
                    // The error keeps the real success status, for example 200, and adds a
                    // standardized error with code 2003 and the jobId so the invalid reply can be
                    // traced.
                    return Result.Error(
                        response.code(),
                        "Session response is invalid",
                        standardizeError(2003, "Session response is invalid", "SUA_201", jobId)
                    )
                }
            } else {
                // A 404 always takes the generic branch, even with a body. For example, a 500 with
                // a JSON body is parsed here, while a 404 with the same body becomes "No data
                // returned from server".
                if (response.code() != 404 && response.errorBody() != null) {
                    try {
                        val gson = GsonBuilder().create()
                        // string() consumes the error body, so it can be read only once in this
                        // branch.
                        val errorBody = gson.fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        TorbeTiaLog.log("Failed to decode session creation response", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                            "evt_id" to "SUA_200",
                            "error" to (errorBody?.detail ?: "HTTP ${response.code()}")
                        ))
                        return Result.Error(response.code(), errorBody.detail)
                    } catch (parseException: Exception) {
                        TorbeTiaLog.log("Failed to decode session creation response", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                            "evt_id" to "SUA_200",
                            "error" to (parseException.message ?: "JSON parse error")
                        ))
                        return Result.Error(response.code(), "Failed to parse error response")
                    }
                } else {
                    TorbeTiaLog.log("No data returned from session creation", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                        "evt_id" to "SUA_180",
                        "error" to "No data returned from server"
                    ))
                    // Reached for a 404 or for an error reply with no body; the actual status code
                    // is still returned.
                    return Result.Error(response.code(), "No data returned from server")
                }
            }

        } catch (e: IllegalArgumentException) {
            TorbeTiaLog.log("Failed to serialize session creation request", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                "evt_id" to "SUA_160",
                "error" to (e.message ?: "JSON serialization error")
            ))
            // This catch precedes the general Exception catch, so serialization problems get their
            // own message instead of being reported as network errors.
            return Result.Error(0, "Failed to serialize request")
        } catch (e: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // Catches every other failure, such as I/O errors. The cancellation catch above must
            // stay before this one, because otherwise this branch would absorb cancellation.
            TorbeTiaLog.log("Network error while creating session", level = TorbeTiaLog.Level.ERROR, data = mapOf(
                "evt_id" to "SUA_170",
                "error" to (e.message ?: "Unknown network error")
            ))
            // The exception message is passed through as is and may be null.
            return Result.Error(0, e.message)
        }
    }

}
