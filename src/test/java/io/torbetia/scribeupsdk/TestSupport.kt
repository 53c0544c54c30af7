package io.torbetia.scribeupsdk

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val STREAMFLIX_JOB = "job-streamflix-1"
const val STREAMFLIX_TOKEN = "tok-streamflix-1"
const val NEWS_JOB = "job-newsdaily-7"
const val NEWS_TOKEN = "tok-newsdaily-7"

/** Reads (GET state) or restores (POST reset) the vendor API stand-in of stubs/. */
fun standIn(action: String = "state"): JsonObject {
    val connection = URL("http://127.0.0.1:${System.getProperty("https.proxyPort")}/__standin/$action")
        .openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
    if (action == "reset") connection.requestMethod = "POST"
    return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
}

fun uploadBody(path: String): String? =
    standIn().getAsJsonObject("uploads").getAsJsonObject(path)?.get("body")?.asString

/** Runs the main looper (and its clock) until the condition holds, while background threads do their part. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

fun base64Url(json: String): String =
    Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

/** The request a page's navigation hands to shouldOverrideUrlLoading. */
fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

class RecordingListener : SubscriptionManagerListener {
    val exits = mutableListOf<Pair<SubscriptionManagerError?, Map<String, Any?>?>>()
    val events = mutableListOf<Map<String, Any?>>()
    override fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) { exits += error to data }
    override fun onEvent(data: Map<String, Any?>) { events += data }
}

/** A host activity with the portal presented over it, as a host app calls it. */
class Portal(url: String, val listener: RecordingListener = RecordingListener()) {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    init {
        SubscriptionManager.present(activity, url, "Acme Plus", listener)
        shadowOf(Looper.getMainLooper()).idle()
    }

    val fragment get() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as? SubscriptionManagerFragment
    val webView: WebView get() = fragment!!.requireView().requireViewById(R.id.webView)
    val isOpen get() = activity.supportFragmentManager.backStackEntryCount > 0

    fun navigate(url: String): Boolean = webView.webViewClient.shouldOverrideUrlLoading(webView, request(url))
}
