package io.torbetia.scribeupsdk.data.api.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * A presigned upload URL carries its own signature: the PUT goes with no Authorization header and
 * with exactly the Content-Type that the call gives.
 */
class S3UploadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder().removeHeader("Authorization")
        request.body?.contentType()?.let { builder.header("Content-Type", it.toString()) }
        return chain.proceed(builder.build())
    }
}
