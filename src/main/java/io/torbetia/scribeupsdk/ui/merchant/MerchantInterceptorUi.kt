/*
 * Parcelable holder of eight nullable string fields; @Parcelize generates the parcel code so
 * instances can travel in Intents or Bundles.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MerchantInterceptorUi(
    val url: String?,
    val urlRegex: String?,
    val pattern: String?,
    val key: String?,
    val transformer: String?,
    val matchType: String?,
    val method: String?,
    val subKey: String?
): Parcelable
