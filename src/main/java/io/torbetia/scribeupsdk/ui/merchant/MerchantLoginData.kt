/*
 * Converts the data-layer merchant models into Parcelable UI models, so that a merchant login
 * setup can be passed between Android components. Merchant.toUi is the entry point: it copies the
 * top-level fields and calls the smaller toUi mappers for the auth check, the interceptors and the
 * logged-in checks. The logged-in check mapper in turn maps its cookie predicates.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcelable
import io.torbetia.scribeupsdk.data.models.AuthCheck
import io.torbetia.scribeupsdk.data.models.CookiePredicate
import io.torbetia.scribeupsdk.data.models.Merchant
import io.torbetia.scribeupsdk.data.models.MerchantInterceptor
import io.torbetia.scribeupsdk.data.models.SDKLoggedInCheck
import kotlinx.parcelize.Parcelize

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

/**
 * Copies the fields one to one and does no defaulting or validation.
 */
fun AuthCheck.toUi(): AuthCheckUi {
    return AuthCheckUi(
        method = this.method,
        headers = this.headers,
        url = this.url,
        data = this.data,
        cookieUrl = this.cookieUrl,
        context = this.context,
        useCurl = this.useCurl,
        skipCookies = this.skipCookies,
        skipOnDevice = this.skipOnDevice
    )
}

/**
 * Copies the fields one to one. Regex and pattern strings are passed through without being
 * compiled or checked.
 */
fun MerchantInterceptor.toUi(): MerchantInterceptorUi {
    return MerchantInterceptorUi(
        url = this.url,
        urlRegex = this.urlRegex,
        pattern = this.pattern,
        key = this.key,
        transformer = this.transformer,
        matchType = this.matchType,
        method = this.method,
        subKey = this.subKey
    )
}

/**
 * A null cookies list stays null instead of becoming empty, and each predicate is mapped with
 * CookiePredicate.toUi.
 */
fun SDKLoggedInCheck.toUi(): SDKLoggedInCheckUi {
    return SDKLoggedInCheckUi(
        key = this.key,
        type = this.type,
        value = this.value,
        cookies = this.cookies?.map { it.toUi() },
        pattern = this.pattern
    )
}

fun CookiePredicate.toUi(): CookiePredicateUi {
    return CookiePredicateUi(
        name = this.name,
        value = this.value
    )
}

/**
 * Nullable lists such as interceptorBlocks stay null when null. A null userAgent becomes
 * "DefaultUserAgent", and null altUserAgents becomes an empty map. Upload URLs are read by key:
 * with sdkUploads = {"sdk_logs" to "u"}, logUploadURL is "u" and the other two are "". A null map
 * gives "" for all three.
 */
fun Merchant.toUi(token: String, jobId: String, env: String, sdkUploads: Map<String, String>?): MerchantLoginData {
    return MerchantLoginData(
        merchantId = this.merchantId,
        merchantUrl = this.sdkLoginUrl,
        authCheck = this.sdkAuthCheck.toUi(),
        interceptors = this.interceptors.map { it.toUi() },
        interceptorBlocks = this.interceptorBlocks?.map { it.toUi() },
        sdkRemoveElements = this.sdkRemoveElements,
        sdkDisableLinks = this.sdkDisableLinks,
        sdkLoggedInChecks = this.sdkLoggedInChecks?.map { it.toUi() },
        userAgent = this.userAgent ?: "DefaultUserAgent",
        token = token,
        jobId = jobId,
        env = env,
        logUploadURL = sdkUploads?.getOrDefault("sdk_logs","") ?: "",
        htmlUploadURL = sdkUploads?.getOrDefault("sdk_html","") ?: "",
        interceptUploadURL = sdkUploads?.getOrDefault("sdk_interceptions","") ?: "",
        altUserAgents = this.altUserAgents ?: mapOf(),
        cookieCollectUrls = this.sdkCookieCollectUrls
    )
}
