/*
 * Intercepts navigations in the subscription WebView and routes each by the shape of its URL.
 * Prefix-tagged URLs are stripped and handed to the fragment to open externally or in a Custom
 * Tab. confirmClose delivers a result to the SubscriptionManager singleton and pops the fragment.
 * The closeSafari deep link dismisses the Custom Tab and brings the host activity forward. The two
 * custom schemes feed the view model or the fragment's event handler, and anything unmatched loads
 * normally.
 */
package io.torbetia.scribeupsdk.ui

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.data.SdkConstants
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.util.TorbeTiaLog

class SubscriptionWebViewClient(
    private val fragment: SubscriptionManagerFragment
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL goes to the default handling without being examined.
        val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)

        // The first match wins, so a URL with an x- prefix is never tested against the host or
        // scheme rules below.
        return when {
            uri.toString().startsWith("x-safari-") -> {
                TorbeTiaLog.log("Processing x-safari- URL", metadata = mapOf("url" to uri.toString(), "evt_id" to "SMC_250"))
                // Only the leading tag is removed, which leaves the plain URL that followed it.
                val targetUrl = uri.toString().removePrefix("x-safari-")
                fragment.openInExternalBrowser(targetUrl)
                true
            }
            uri.toString().startsWith("x-secure-") -> {
                TorbeTiaLog.log("Processing x-secure- URL", metadata = mapOf("url" to uri.toString(), "evt_id" to "SMC_252"))
                val targetUrl = uri.toString().removePrefix("x-secure-")
                fragment.openInCustomTab(targetUrl)
                true
            }
            // The x-inapp- prefix is handled exactly like x-secure-, and both open in a Custom
            // Tab.
            uri.toString().startsWith("x-inapp-") -> {
                TorbeTiaLog.log("Processing x-inapp- URL", metadata = mapOf("url" to uri.toString(), "evt_id" to "SMC_253"))
                val targetUrl = uri.toString().removePrefix("x-inapp-")
                fragment.openInCustomTab(targetUrl)
                true
            }
            uri.host == "confirmClose" -> {
                TorbeTiaLog.log("Processing confirmClose URL", metadata = mapOf("evt_id" to "SMC_230"))
                // Pages other than the TorbeTia widget report error 9999 "ForceClose", while the
                // widget closes with neither error nor data.
                if (!fragment.isTorbeTiaWidget()) {
                    TorbeTiaLog.log("Closing directly for non-TorbeTia widget page via confirmClose", metadata = mapOf("evt_id" to "SMC_231"))
                    SubscriptionManager.getInstance()
                        .deliverResult(SubscriptionManagerError(9999, "ForceClose"), null)
                } else {
                    SubscriptionManager.getInstance().deliverResult(null, null)
                }
                fragment.parentFragmentManager.popBackStack()
                true
            }
            fragment.isCloseSafariDeepLink(uri) -> {
                TorbeTiaLog.log("Processing closeSafari URL", metadata = mapOf("evt_id" to "SMC_240", "url" to uri.toString()))
                CustomTabLauncherActivity.closeIfActive()
                // Bring the hosting activity back in front of the closed Custom Tab
                val currentActivity = fragment.requireActivity()
                // This targets the activity's own class, so with the flags below the existing
                // instance comes forward instead of a new one.
                val intent = Intent(currentActivity, currentActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                currentActivity.startActivity(intent)

                // Resetting the shared static flag makes later checks see no open Custom Tab.
                if (SubscriptionManagerFragment.isCustomTabActive) {
                    TorbeTiaLog.log("Closed active Custom Tab via closeSafari URL", metadata = mapOf("evt_id" to "SMC_241"))
                    SubscriptionManagerFragment.resetCustomTabActiveFlag()
                } else {
                    TorbeTiaLog.log("No active Custom Tab to close", metadata = mapOf("evt_id" to "SMC_242"))
                }
                true
            }
            uri.scheme == SdkConstants.overrideScheme -> {
                TorbeTiaLog.log("Intercepted torbetia scheme URL", metadata = mapOf("url" to uri.toString(), "evt_id" to "SMC_110"))
                val params = mutableMapOf<String, String>()
                // Each query parameter becomes a string entry for getJob, and a repeated key keeps
                // only its first value.
                uri.queryParameterNames.forEach { key ->
                    params[key] = uri.getQueryParameter(key).toString()
                }
                fragment.viewModel.getJob(params)
                true
            }
            // Event URLs are passed whole, and the fragment parses them itself.
            uri.scheme == SdkConstants.eventOverrideScheme -> {
                fragment.handleSdkUri(uri)
                true
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }

}
