package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

/**
 * detail may be null, so callers need their own fallback message.
 */
@Serializable
data class ErrorResponse(
    val detail: String?
)
