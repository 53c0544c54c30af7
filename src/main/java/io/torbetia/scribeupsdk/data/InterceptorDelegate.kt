package io.torbetia.scribeupsdk.data

import io.torbetia.scribeupsdk.ui.merchant.AuthCheckUi
import java.util.concurrent.ConcurrentHashMap

interface InterceptorDelegate {
    /**
     * interceptedValues is a ConcurrentHashMap, so implementations can share it across threads.
     */
    fun handleTentativeLoginSuccess(
        interceptedValues: ConcurrentHashMap<String, String>,
        authCheck: AuthCheckUi?,
        cookies: List<Map<String, Any>>,
        cookieString: String
    )
}
