/*
 * Sets up the Kodein DI bindings for networking: two OkHttp clients told apart by tag, each with
 * one interceptor, and two Retrofit services built on the same base URL with Gson converters. Each
 * service picks its client by tag, and as singletons each is built once per container and then
 * shared.
 */
package io.torbetia.scribeupsdk.di.modules

import com.google.gson.Gson
import io.torbetia.scribeupsdk.BuildConfig
import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.api.interceptors.ContentTypeInterceptor
import io.torbetia.scribeupsdk.data.api.interceptors.S3UploadInterceptor
import okhttp3.OkHttpClient
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val networkModule = DI.Module("module.network") {
    // TorbeTiaApi looks this client up by the "main" tag, so a rename must change both places.
    bindSingleton<OkHttpClient>(tag="main"){
        val contentTypeInterceptor = ContentTypeInterceptor()

        OkHttpClient.Builder()
            .addInterceptor(
                contentTypeInterceptor
            )
            .build()
    }
    // Tagged separately so S3Api requests carry S3UploadInterceptor and not
    // ContentTypeInterceptor.
    bindSingleton<OkHttpClient>(tag="s3"){
        val s3UploadInterceptor = S3UploadInterceptor()

        OkHttpClient.Builder()
            .addInterceptor(
                s3UploadInterceptor
            )
            .build()
    }

    bindSingleton<TorbeTiaApi> {
        // Used only by this service's converter, while S3Api's converter gets its own default Gson
        // from create().
        val gson = Gson()

        // The client is resolved from the container by tag, and if nothing is bound under that
        // tag, Kodein throws when this service is first built.
        Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .addConverterFactory(
                GsonConverterFactory
                    .create(gson)
            )
            .client(
                instance(tag = "main")
            )
            .build()
            .create(TorbeTiaApi::class.java)
    }

    // Same base URL as TorbeTiaApi, but the calls go through the "s3" client.
    bindSingleton<S3Api> {
        Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .addConverterFactory(
                GsonConverterFactory
                    .create()
            )
            .client(
                instance(tag = "s3")
            )
            .build()
            .create(S3Api::class.java)
    }
}
