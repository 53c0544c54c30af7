/*
 * Holds a logged-in check definition, whose cookie conditions nest as CookiePredicate entries.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SDKLoggedInCheck(
    val key: String?,
    val type: String?,
    val value: String?,
    val cookies: List<CookiePredicate>?,
    val pattern: String?
)
