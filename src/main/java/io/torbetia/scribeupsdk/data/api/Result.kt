package io.torbetia.scribeupsdk.data.api

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/**
 * A sealed interface representing the result of an API call.
 *
 * This interface is used to communicate the outcome of an API operation, distinguishing between
 * successful responses and errors. It provides a type-safe way to handle different results
 * from network requests and includes relevant data such as status codes and error messages.
 *
 * @param T The type of data returned in case of success.
 * @see SubscriptionManagerError for the structure of error responses.
 */
sealed interface Result<out T> {
    /**
     * Represents a successful API call response.
     *
     * @property body The data returned from the successful API call.
     * @property statusCode The HTTP status code indicating the success of the operation.
     */
    data class Success<out T>(
        val body: T,
        val statusCode: Int
    ) : Result<T>

    /**
     * Represents an error response from an API call.
     *
     * @property statusCode The HTTP status code indicating the error.
     * @property errorMessage An optional message describing the error. This may be null if no message is available.
     * @property error An optional [SubscriptionManagerError] object that provides additional details about the error. This may be null if no specific error details are provided.
     */
    data class Error(
        val statusCode: Int,
        val errorMessage: String?,
        val error: SubscriptionManagerError? = null
    ) : Result<Nothing>
}
