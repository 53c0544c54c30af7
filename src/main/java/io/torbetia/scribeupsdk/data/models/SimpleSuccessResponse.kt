package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleSuccessResponse(
    val success: Boolean
)
