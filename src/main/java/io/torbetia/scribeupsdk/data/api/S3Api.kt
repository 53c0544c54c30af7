package io.torbetia.scribeupsdk.data.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * An interface representing the S3 API for uploading files to AWS S3.
 *
 * This interface utilizes Retrofit for HTTP requests and provides a method
 * to upload files to S3 using a presigned URL.
 *
 * [upload] uploads a file to AWS S3 using a PUT request.
 * - `contentTypeHeader`: The MIME type of the file being uploaded. This is sent in the `Content-Type` header.
 * - `url`: The presigned URL the file is uploaded to.
 * - `body`: The file to be uploaded, represented as a [RequestBody].
 * It returns the [ResponseBody] of the response from the S3 service.
 */
interface S3Api {
    @PUT
    suspend fun upload(
        @Header("Content-Type") contentTypeHeader: String,
        @Url url: String,
        @Body body: RequestBody
    ): ResponseBody?
}
