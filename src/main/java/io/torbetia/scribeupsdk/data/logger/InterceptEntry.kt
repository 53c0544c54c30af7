/*
 * Pairs one recorded event's string fields with when it was logged.
 */
package io.torbetia.scribeupsdk.data.logger

import kotlinx.serialization.Serializable

/**
 * The annotation lets kotlinx.serialization encode and decode entries.
 */
@Serializable
data class InterceptEntry (val timestamp: String, val event: Map<String, String>)
