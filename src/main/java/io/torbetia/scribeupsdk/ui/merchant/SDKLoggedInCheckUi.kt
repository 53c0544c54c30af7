/*
 * Parcelable record of a logged-in check, with a nullable key, type, value, pattern and cookie
 * predicate list.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SDKLoggedInCheckUi(
    val key: String?,
    val type: String?,
    val value: String?,
    val cookies: List<CookiePredicateUi>?,
    val pattern: String?
) : Parcelable
