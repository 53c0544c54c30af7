package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel code, so every field must stay parcelable. Several lists default
 * to empty but still accept null, and cookieCollectUrls defaults to null.
 */
@Parcelize
data class MerchantLoginData(
    val jobId: String,
    val token: String,
    val env: String,
    val merchantId: String,
    val merchantUrl: String,
    val authCheck: AuthCheckUi,
    val interceptors: List<MerchantInterceptorUi> = listOf(),
    val interceptorBlocks: List<MerchantInterceptorUi>? = listOf(),
    val sdkRemoveElements: List<String>? = listOf(),
    val sdkDisableLinks: List<String>? = listOf(),
    val sdkLoggedInChecks: List<SDKLoggedInCheckUi>? = listOf(),
    val userAgent: String,
    val logUploadURL: String = "",
    val htmlUploadURL: String = "",
    val interceptUploadURL: String = "",
    val altUserAgents: Map<String, String>? = mapOf(),
    val cookieCollectUrls:  List<String>? = null
) : Parcelable
