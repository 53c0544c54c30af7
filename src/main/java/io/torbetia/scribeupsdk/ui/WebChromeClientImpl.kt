package io.torbetia.scribeupsdk.ui

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * window.open and target=_blank reach onCreateWindow (the fragment turns on multiple windows). The
 * new window only catches its first URL: the portal's own routing takes the x-safari-, x-secure- and
 * x-inapp- links, and any other URL opens in the external browser, never inside the portal.
 */
class WebChromeClientImpl(
    private val fragment: SubscriptionManagerFragment
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val window = WebView(view?.context ?: return false)
        window.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return true
                if (!SubscriptionWebViewClient(fragment).shouldOverrideUrlLoading(view, request)) {
                    fragment.openInExternalBrowser(uri.toString())
                }
                return true
            }
        }
        transport.webView = window
        resultMsg.sendToTarget()
        return true
    }
}
