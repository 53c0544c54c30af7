package io.torbetia.example

import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.net.toUri
import io.torbetia.scribeupsdk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric (README: the example command). Robolectric's WebView
 * loads no page, so this plays the portal page's part: it sends one event, then closes.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = host.requireViewById<WebView>(R.id.webView)
        println("portal loaded ${shadowOf(webView).lastLoadedUrl}")

        page(webView, "torbetia-event://event?v=1&payload=${payload("""{"data":{"type":"plan_viewed","plan":"premium"}}""")}")
        page(webView, "torbetia-event://close?v=1&payload=${payload("""{"data":{"cancelled":true}}""")}")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun payload(json: String) =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** A navigation of the page, as the WebView hands it to its client. */
    private fun page(webView: WebView, url: String) {
        webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = url.toUri()
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }
}
