package io.torbetia.scribeupsdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.torbetia.scribeupsdk.BuildConfig
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.isValidURL
import io.torbetia.scribeupsdk.util.TorbeTiaLog

/**
 * A custom view that wraps a WebView for displaying subscription management web pages.
 * This class provides a simple interface for loading and displaying web content
 * related to subscription management within the TorbeTia SDK.
 */
class SubscriptionManagerWidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val url: String = ""
) : FrameLayout(context, attrs, defStyleAttr) {

    private val webView: WebView
    private val loaderView: CircularLoaderView

    init {
        // Ensure the SDK is initialized
        SubscriptionManager.initialize(context)

        TorbeTiaLog.log(
            "SubscriptionManagerWidgetView initialized",
            params = mapOf(
                "url" to url,
                "evt_id" to "SMW_010"
            )
        )

        webView = WebView(context)
        setupWebView()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Circular loader overlay
        loaderView = CircularLoaderView(context)
        // 42dp in pixels, truncated; at density 2.75 that is 115.5, giving 115.
        val sizePx = (42 * resources.displayMetrics.density).toInt()
        // Added after the WebView so the FrameLayout draws the loader on top of it, centred.
        addView(loaderView, LayoutParams(sizePx, sizePx, Gravity.CENTER))

        // If a valid initial URL was provided, load it
        if (url.isNotEmpty() && url.isValidURL()) {
            // This must come after the loaderView assignment, because the client's onPageStarted
            // touches it once loading begins.
            loadURL(url)
        } else if (url.isNotEmpty()) {
            // An empty url is the default and loads nothing without a log; only a non-empty
            // invalid url is reported.
            TorbeTiaLog.log(
                "Invalid URL provided to SubscriptionManagerWidgetView",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "url" to url,
                    "evt_id" to "SMW_020"
                )
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        // Transparent so the parent shows through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)

        // Set custom user agent to identify TorbeTia SDK clients
        try {
            val defaultUserAgent = webView.settings.userAgentString
            // Appended after a space, so a default agent "X" becomes "X TorbeTiaIrisSDK-0.11.0".
            val customUserAgent = "$defaultUserAgent TorbeTiaIrisSDK-${BuildConfig.SDK_VERSION}"
            webView.settings.userAgentString = customUserAgent

            TorbeTiaLog.log(
                "SubscriptionManagerWidgetView user agent set",
                params = mapOf(
                    "userAgent" to webView.settings.userAgentString,
                    "evt_id" to "SMW_030"
                )
            )
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "Failed to set user agent in SubscriptionManagerWidgetView",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "error" to (e.message ?: ""),
                    "evt_id" to "SMW_040"
                )
            )
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                // Show loader overlay on navigation start, stopping a fade that is still running
                loaderView.animate().cancel()
                loaderView.alpha = 1f
                loaderView.visibility = View.VISIBLE
                loaderView.startAnimating()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Fade-out and hide loader when page load completes
                hideLoader()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A missing request or scheme returns false, so the WebView loads it as usual.
                val uri = request?.url ?: return false
                val scheme = uri.scheme?.lowercase() ?: return false

                // If scheme is http or https, allow WebView to handle navigation
                if (scheme == "http" || scheme == "https") {
                    return false
                }

                // For any other scheme, ignore this WebView request
                TorbeTiaLog.log(
                    "Ignoring custom scheme URL in SubscriptionManagerWidgetView",
                    TorbeTiaLog.Level.WARN,
                    mapOf(
                        "url" to uri.toString(),
                        "evt_id" to "SMW_051"
                    )
                )
                // Returning true stops the WebView from navigating, so any scheme other than http
                // or https is only logged and never opened elsewhere.
                return true
            }

            // Fallback for older APIs where WebResourceRequest is not available
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Same rule as the request-based overload above, for API levels that call only
                // this one.
                if (url == null) return false

                val scheme = Uri.parse(url).scheme?.lowercase() ?: return false

                if (scheme == "http" || scheme == "https") {
                    return false
                }

                TorbeTiaLog.log(
                    "Ignoring custom scheme URL in SubscriptionManagerWidgetView",
                    TorbeTiaLog.Level.WARN,
                    mapOf(
                        "url" to url,
                        "evt_id" to "SMW_052"
                    )
                )
                return true
            }
        }

        TorbeTiaLog.log(
            "SubscriptionManagerWidgetView WebView setup completed",
            params = mapOf(
                "evt_id" to "SMW_060"
            )
        )
    }

    private fun hideLoader() {
        // Skips the fade when the loader is already hidden, such as an onPageFinished with no
        // matching onPageStarted.
        if (loaderView.visibility != View.VISIBLE) return
        loaderView.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction {
                loaderView.stopAnimating()
                loaderView.visibility = View.GONE
                // Reset alpha so the next onPageStarted, which only sets visibility, shows the
                // loader fully opaque.
                loaderView.alpha = 1f
                TorbeTiaLog.log(
                    "Loader hidden",
                    params = mapOf(
                        "evt_id" to "SMW_084"
                    )
                )
            }
            .start()
    }

    /**
     * Loads a new URL in the WebView after validating it.
     * @param url The string URL to load.
     */
    fun loadURL(url: String) {
        // Invalid URLs are logged and not loaded, and the current page stays as it was.
        if (url.isValidURL()) {
            TorbeTiaLog.log(
                "Loading URL in SubscriptionManagerWidgetView",
                params = mapOf(
                    "url" to url,
                    "evt_id" to "SMW_070"
                )
            )
            webView.loadUrl(url)
        } else {
            TorbeTiaLog.log(
                "Invalid URL provided to loadURL",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "url" to url,
                    "evt_id" to "SMW_080"
                )
            )
        }
    }

    /**
     * Reloads the current page in the WebView.
     */
    fun reload() {
        TorbeTiaLog.log(
            "Reloading SubscriptionManagerWidgetView",
            params = mapOf(
                "evt_id" to "SMW_090"
            )
        )
        webView.reload()
    }

    /**
     * Returns the current URL loaded in the WebView.
     */
    fun getCurrentURL(): String? = webView.url

    /**
     * After detach the WebView is removed and destroyed, so this view cannot show pages again if
     * reattached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stop loader animation
        loaderView.stopAnimating()
        // Clean up WebView
        try {
            webView.stopLoading()
            // Unload the current page before history and cache are cleared.
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            // Replace the clients with empty ones
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = WebChromeClient()
            // Remove WebView from its parent
            webView.removeAllViews()
            (webView.parent as? ViewGroup)?.removeView(webView)
            // Destroy WebView asynchronously, on the main looper: the detached view would hold
            // its own posted tasks until reattached
            Handler(Looper.getMainLooper()).post {
                try {
                    webView.destroy()
                } catch (e: Throwable) {
                    // Ignore failures during destroy
                }
            }

            TorbeTiaLog.log(
                "SubscriptionManagerWidgetView cleaned up",
                params = mapOf(
                    "evt_id" to "SMW_100"
                )
            )
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "Error cleaning up SubscriptionManagerWidgetView",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "error" to (e.message ?: ""),
                    "evt_id" to "SMW_110"
                )
            )
        }
    }
}
