/*
 * Parcelable pair of a nullable name and value, passable inside Bundles.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CookiePredicateUi(
    val name: String?,
    val value: String?
) : Parcelable
