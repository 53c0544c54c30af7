package io.torbetia.scribeupsdk

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.CustomTabLauncherActivity
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import io.torbetia.scribeupsdk.ui.SubscriptionManagerWidgetView
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The subscription portal, from SubscriptionManager.present as a host app calls it. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {
    private val portalUrl = "https://portal.sdkhost.example/manage"
    private val widgetUrl = "https://widget.provider.example/portal"

    @Before
    fun setUp() {
        standIn("reset")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Portal.click(id: Int) {
        fragment!!.requireView().requireViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun present_overActivity_showsTitleAndLoadsUrl_invalidUrlExits() {
        val portal = Portal(portalUrl)
        assertEquals("Acme Plus", portal.fragment!!.requireView().requireViewById<TextView>(R.id.titleTextView).text)
        assertEquals(portalUrl, shadowOf(portal.webView).lastLoadedUrl)
        assertTrue(portal.webView.settings.userAgentString.endsWith(" Host-io.torbetia.scribeupsdk TorbeTiaIrisSDK-0.10.0"))
        assertTrue(portal.isOpen)

        val invalid = Portal("notaurl")
        assertEquals(listOf(SubscriptionManagerError(1001, "Invalid URL: notaurl") to null), invalid.listener.exits)
        assertFalse(invalid.isOpen)
    }

    @Test
    fun present_overFragment_takesHostContainer_hostWithoutContainerGetsNoPortal() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val host = Fragment()
        val headless = Fragment()
        activity.supportFragmentManager.beginTransaction().add(container.id, host).add(headless, "headless").commitNow()

        SubscriptionManager.present(host, portalUrl)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(container.id) is SubscriptionManagerFragment)

        // id 0 is not View.NO_ID: the failed replace is logged and swallowed
        val listener = RecordingListener()
        SubscriptionManager.present(headless, portalUrl, listener = listener)
        idle()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is SubscriptionManagerFragment })
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(listener.exits.isEmpty() && listener.events.isEmpty())
    }

    @Test
    fun closeBackAndConfirmClose_exitOnPlainPage_backOnWidgetAsksThePage() {
        val closes = listOf<Portal.() -> Unit>(
            { click(R.id.closeButton) },
            { activity.onBackPressedDispatcher.onBackPressed(); idle() },
            { assertTrue(navigate("torbetia://confirmClose")); idle() }
        )
        closes.forEach { close ->
            val portal = Portal(portalUrl)
            val webView = portal.webView
            portal.close()
            assertEquals(listOf(null to null), portal.listener.exits)
            assertFalse(portal.isOpen)
            assertTrue(shadowOf(webView).wasDestroyCalled())
        }

        val widget = Portal(widgetUrl)
        widget.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("window.postMessage('SHOW_EXIT_CONFIRMATION', '*');", shadowOf(widget.webView).lastEvaluatedJavascript)
        assertTrue(widget.listener.exits.isEmpty())
        assertTrue(widget.isOpen)
    }

    @Test
    fun pageEvents_eventAndClose_reachTheListener_refreshReloads() {
        val portal = Portal(portalUrl)
        portal.click(R.id.refreshButton)
        assertEquals(1, shadowOf(portal.webView).reloadInvocations)

        val event = """{"data":{"type":"plan_changed","plan":{"id":"p1","tags":["a",null]}}}"""
        assertTrue(portal.navigate("torbetia-event://event?v=2&payload=${base64Url(event)}"))
        assertTrue(portal.navigate("torbetia-event://event?v=1&payload=${base64Url(event)}"))
        assertEquals(listOf(mapOf("type" to "plan_changed", "plan" to mapOf("id" to "p1", "tags" to listOf("a", null)))),
            portal.listener.events)

        portal.navigate("torbetia-event://close?v=1&payload=" +
            base64Url("""{"error":{"code":1002,"message":"Card declined"},"data":{"plan":"basic"}}"""))
        idle()
        assertEquals(listOf(SubscriptionManagerError(1002, "Card declined") to mapOf("plan" to "basic")), portal.listener.exits)
        assertFalse(portal.isOpen)

        // an error that is no object still closes, as -1 "Unknown error"
        val other = Portal(portalUrl)
        other.navigate("torbetia-event://close?v=1&payload=${base64Url("""{"error":"boom"}""")}")
        idle()
        assertEquals(listOf(SubscriptionManagerError(-1, "Unknown error") to null), other.listener.exits)
    }

    @Test
    fun links_goToBrowserOrCustomTab_windowOpenToo() {
        val portal = Portal(portalUrl)
        val host = shadowOf(portal.activity)
        assertTrue(portal.navigate("x-safari-https://help.example/faq"))
        host.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://help.example/faq", it.dataString)
        }

        assertTrue(portal.navigate("x-secure-https://bank.example/auth"))
        val launch = host.nextStartedActivity
        assertEquals(CustomTabLauncherActivity::class.java.name, launch.component!!.className)
        assertEquals("https://bank.example/auth", launch.getStringExtra("url"))
        assertTrue(SubscriptionManagerFragment.isCustomTabActive)
        val tab = Robolectric.buildActivity(CustomTabLauncherActivity::class.java, launch).setup()
        val launcher = tab.get()
        shadowOf(launcher).nextStartedActivity.let {
            assertEquals("https://bank.example/auth", it.dataString)
            assertTrue(it.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
        // the launcher's first resume comes before the tab covers it; only coming back finishes it
        assertFalse(launcher.isFinishing)
        tab.pause().stop().restart().resume()
        assertTrue(launcher.isFinishing)

        val transport = portal.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(portal.webView.webChromeClient!!.onCreateWindow(portal.webView, false, true, message))
        val window: WebView = transport.webView!!
        assertTrue(window.webViewClient.shouldOverrideUrlLoading(window, request("https://help.example/terms")))
        assertEquals("https://help.example/terms", host.nextStartedActivity.dataString)
        window.webViewClient.shouldOverrideUrlLoading(window, request("x-inapp-https://bank.example/card"))
        assertEquals("https://bank.example/card", host.nextStartedActivity.getStringExtra("url"))
        assertNull(shadowOf(window).lastLoadedUrl)
    }

    @Test
    fun customTabReturn_deepLinkClosesTabClearsFlagAndReloads_reloadFalseAndInPortalOnlyClear() {
        val portal = Portal(portalUrl)
        fun openTab() = portal.navigate("x-secure-https://bank.example/auth").let {
            Robolectric.buildActivity(CustomTabLauncherActivity::class.java, shadowOf(portal.activity).nextStartedActivity).create()
        }
        fun reloads() = shadowOf(portal.webView).reloadInvocations

        val tab = openTab()
        tab.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("torbetia://closeSafari")))
        assertTrue(tab.get().isFinishing)
        assertFalse(SubscriptionManagerFragment.isCustomTabActive)
        assertEquals(1, reloads())

        val noReload = openTab()
        noReload.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("torbetia://io.torbetia.scribeupsdk/closeSafari?reload=false")))
        assertTrue(noReload.get().isFinishing)
        assertFalse(SubscriptionManagerFragment.isCustomTabActive)
        assertEquals(1, reloads())

        val inPortal = openTab()
        assertTrue(SubscriptionManagerFragment.isCustomTabActive)
        assertTrue(portal.navigate("torbetia://closeSafari"))
        assertTrue(inPortal.get().isFinishing)
        assertFalse(SubscriptionManagerFragment.isCustomTabActive)
        assertEquals(1, reloads())
        assertTrue(shadowOf(portal.activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun jobLink_startsMerchantLoginWithTheJobsMerchant_unknownJobShowsError() {
        val portal = Portal(portalUrl)
        assertTrue(portal.navigate("torbetia://job?token=$STREAMFLIX_TOKEN&jobId=$STREAMFLIX_JOB&env=sandbox"))
        var started: Intent? = null
        idleUntil { shadowOf(portal.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(MerchantLoginActivity::class.java.name, started!!.component!!.className)
        val data = started.getParcelableExtra<MerchantLoginData>("arg_data")!!
        assertEquals("streamflix", data.merchantId)
        assertEquals("https://login.streamflix.example/signin", data.merchantUrl)
        assertTrue(data.logUploadURL.startsWith("https://uploads.sdkhost.example/$STREAMFLIX_JOB/sdk_logs?"))

        val unknown = Portal(portalUrl)
        unknown.navigate("torbetia://job?token=$STREAMFLIX_TOKEN&jobId=job-unknown&env=sandbox")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unable to load job job-unknown", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(unknown.activity).nextStartedActivity)
    }

    @Test
    fun widgetView_loadsValidUrls_showsLoader_ignoresInvalidAndCustomSchemes() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val widget = SubscriptionManagerWidgetView(activity, url = widgetUrl)
        activity.setContentView(widget)
        val webView = widget.getChildAt(0) as WebView
        val loader = widget.getChildAt(1)
        assertEquals(widgetUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" TorbeTiaIrisSDK-0.11.0"))

        webView.webViewClient.onPageStarted(webView, widgetUrl, null)
        assertEquals(View.VISIBLE, loader.visibility)
        webView.webViewClient.onPageFinished(webView, widgetUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, loader.visibility)

        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("torbetia://job?jobId=1")))
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://widget.provider.example/next")))
        widget.loadURL("javascript:alert(1)")
        assertEquals(widgetUrl, widget.getCurrentURL())
        widget.loadURL(portalUrl)
        assertEquals(portalUrl, widget.getCurrentURL())
        widget.reload()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val invalid = SubscriptionManagerWidgetView(activity, url = "ftp://files.example/x")
        assertNull(shadowOf(invalid.getChildAt(0) as WebView).lastLoadedUrl)

        activity.setContentView(View(activity))
        idle()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
