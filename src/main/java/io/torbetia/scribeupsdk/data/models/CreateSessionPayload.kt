package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Sent through Gson only: cookies hold values of any type, which kotlinx.serialization can't encode.
 */
data class CreateSessionPayload(
    @SerializedName("auth_token")
    val authToken: String,
    @SerializedName("merchant_id")
    val merchantId: String,
    @SerializedName("job_id")
    val jobId: String,
    val attempt: Int,
    val context: Map<String, String>,
    val cookies: List<Map<String, Any>>
)
