/*
 * Parcelable holder of nullable request settings (method, headers, url, data, cookieUrl, context)
 * plus three optional Boolean flags.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthCheckUi (
    val method: String?,
    val headers: Map<String, String>?,
    val url: String?,
    val data: String?,
    val cookieUrl: String?,
    val context: String?,
    val useCurl: Boolean?,
    val skipCookies: Boolean?,
    val skipOnDevice: Boolean?
) : Parcelable
