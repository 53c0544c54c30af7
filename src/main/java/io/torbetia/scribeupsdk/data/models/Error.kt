package io.torbetia.scribeupsdk.data.models

import io.torbetia.scribeupsdk.util.TorbeTiaLog

fun standardizeError(
    internalCode: Int,
    internalMessage: String,
    logEventId: String,
    jobId: String? = null
): SubscriptionManagerError {

    // The internal message is logged before mapping, so the log keeps it even when the returned
    // error is generic.
    TorbeTiaLog.log(
        details = internalMessage,
        level = TorbeTiaLog.Level.ERROR,
        attributes = mapOf(
            "evt_id" to logEventId,
            "internal_code" to internalCode.toString(),
            "internal_error" to internalMessage
        ),
        jobId = jobId
    )

    // Only 1001 and 1002 keep their message. 9999 becomes "ForceClose". Any other code, such as
    // 500, becomes 1000 "Unexpected Error".
    val error = when (internalCode) {
        1001 -> {
            SubscriptionManagerError(1001, internalMessage)
        }
        1002 -> {
            SubscriptionManagerError(1002, internalMessage)
        }
        9999 -> {
            SubscriptionManagerError(9999, "ForceClose")
        }
        else -> {
            // TODO: should we show a generic message or "show" what the SDK is doing?
            SubscriptionManagerError(1000, "Unexpected Error")
        }
    }
    return error
}
