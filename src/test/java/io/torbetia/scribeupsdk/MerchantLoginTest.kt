package io.torbetia.scribeupsdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The merchant login, from a job link in the portal to the started job. */
@RunWith(RobolectricTestRunner::class)
class MerchantLoginTest {

    @Before
    fun setUp() {
        standIn("reset")
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Follows a job link in the portal and starts the merchant login activity it asks for. */
    private inner class Login(jobId: String, token: String) {
        val portal = Portal("https://portal.sdkhost.example/manage")
        val launch: Intent
        val activity: MerchantLoginActivity
        val webView: WebView

        init {
            portal.navigate("torbetia://job?token=$token&jobId=$jobId&env=sandbox")
            var started: Intent? = null
            idleUntil { shadowOf(portal.activity).nextStartedActivity?.also { started = it } != null }
            launch = started!!
            activity = Robolectric.buildActivity(MerchantLoginActivity::class.java, launch).setup().get()
            webView = activity.requireViewById(R.id.webView)
        }

        fun pageFinished(url: String) = webView.webViewClient.onPageFinished(webView, url)

        fun report(json: String) =
            webView.webViewClient.shouldOverrideUrlLoading(webView, request("torbetia://intercept?data=${Uri.encode(json)}"))

        /** Waits for the activity to finish, hands its result to the portal and returns the error. */
        fun finish(): SubscriptionManagerError? {
            idleUntil { activity.isFinishing }
            val result = shadowOf(activity)
            assertEquals(Activity.RESULT_OK, result.resultCode)
            shadowOf(portal.activity).receiveResult(launch, result.resultCode, result.resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
            return result.resultIntent.getParcelableExtra("error")
        }
    }

    @Test
    fun loginWithTheCheckedCookie_createsSession_startsJob_uploadsLogs() {
        val login = Login(STREAMFLIX_JOB, STREAMFLIX_TOKEN)
        assertEquals("https://login.streamflix.example/signin", shadowOf(login.webView).lastLoadedUrl)
        assertEquals("login.streamflix.example", login.activity.requireViewById<android.widget.TextView>(R.id.titleTextView).text)
        assertTrue(login.webView.settings.javaScriptEnabled)
        login.webView.webViewClient.onPageStarted(login.webView, "https://login.streamflix.example/signin", null)
        assertEquals(View.VISIBLE, login.activity.requireViewById<View>(R.id.loaderView).visibility)

        login.pageFinished("https://login.streamflix.example/signin")
        assertTrue(shadowOf(login.webView).lastEvaluatedJavascript.contains("\".promo-banner\""))
        CookieManager.getInstance().setCookie("https://login.streamflix.example/", "session=abc123")
        login.pageFinished("https://login.streamflix.example/home")

        assertNull(login.finish())
        val state = standIn()
        val job = state.getAsJsonObject("jobs").getAsJsonObject(STREAMFLIX_JOB)
        assertEquals("STARTED", job.get("status").asString)
        val session = state.getAsJsonObject("sessions").getAsJsonObject(job.get("session_id").asString)
        assertEquals("abc123", session.getAsJsonArray("cookies")[0].asJsonObject.get("value").asString)
        idleUntil { uploadBody("/$STREAMFLIX_JOB/sdk_logs")?.contains("Page finished: https://login.streamflix.example/home") == true }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportedInterceptedValue_reachesSessionContextAndInterceptLog() {
        val login = Login(NEWS_JOB, NEWS_TOKEN)
        assertEquals("NewsDailyApp/1.0", login.webView.settings.userAgentString)
        CookieManager.getInstance().setCookie("https://account.newsdaily.example/", "sid=n1")
        login.report("""{"access_token":"tk-42"}""")
        login.pageFinished("https://account.newsdaily.example/account")

        assertNull(login.finish())
        val sessions = standIn().getAsJsonObject("sessions")
        assertEquals("\"tk-42\"", sessions.entrySet().single().value.asJsonObject.getAsJsonObject("context").get("access_token").asString)
        idleUntil { uploadBody("/$NEWS_JOB/sdk_interceptions")?.contains("tk-42") == true }
    }

    @Test
    fun refusedSession_afterRetriesReturnsTheError_portalShowsIt() {
        val login = Login(NEWS_JOB, NEWS_TOKEN)
        login.report("""{"access_token":"tk-42"}""")
        login.pageFinished("https://account.newsdaily.example/account")

        assertEquals(SubscriptionManagerError(1000, "Unexpected Error"), login.finish())
        val sessions = standIn().getAsJsonObject("sessions").entrySet().map { it.value.asJsonObject }
        assertEquals(listOf(1, 2, 3), sessions.map { it.get("attempt").asInt })
        assertEquals("PENDING", standIn().getAsJsonObject("jobs").getAsJsonObject(NEWS_JOB).get("status").asString)
        assertEquals("Unexpected Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closeOrBack_endsWithForceClose_silently() {
        listOf<Login.() -> Unit>(
            { activity.requireViewById<View>(R.id.closeButton).performClick() },
            { activity.onBackPressedDispatcher.onBackPressed() }
        ).forEach { close ->
            val login = Login(STREAMFLIX_JOB, STREAMFLIX_TOKEN)
            login.close()
            assertEquals(SubscriptionManagerError(9999, "ForceClose"), login.finish())
        }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(0, standIn().getAsJsonObject("sessions").size())
    }
}
