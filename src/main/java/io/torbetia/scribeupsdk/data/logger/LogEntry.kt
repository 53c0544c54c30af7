/*
 * Holds one timestamped log message, with both fields as plain strings.
 */
package io.torbetia.scribeupsdk.data.logger

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry(
    val timestamp: String,
    val message: String
)
