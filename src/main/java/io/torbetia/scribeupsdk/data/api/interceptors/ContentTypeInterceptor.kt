package io.torbetia.scribeupsdk.data.api.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks every vendor API request as JSON.
 */
class ContentTypeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("Content-Type", "application/json")
                .build()
        )
}
