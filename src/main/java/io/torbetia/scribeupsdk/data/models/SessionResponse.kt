/*
 * Session reply pairing its id with a non-null validity flag.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val id: String,
    val valid: Boolean
)
