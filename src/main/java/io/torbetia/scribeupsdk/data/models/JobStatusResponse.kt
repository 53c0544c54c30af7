/*
 * Decoded job status that nests its merchant; the two nullable failure fields carry why a job
 * failed.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx decoding fails if any key is missing, including the
 * nullable ones.
 */
@Serializable
data class JobStatusResponse(
    val id          : String,
    val status      : String,
    val type        : String,
    @SerialName("failed_reason")
    val failedReason: String?,
    @SerialName("failed_reason_factor")
    val failedReasonFactor: String?,
    val created     : String,
    val modified     : String,
    @SerialName("external_user_id")
    val externalUserId: String,
    val merchant    : Merchant,
)
