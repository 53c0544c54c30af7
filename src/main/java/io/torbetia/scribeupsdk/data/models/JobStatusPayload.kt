package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class JobStatusPayload(
    val status: String
)
