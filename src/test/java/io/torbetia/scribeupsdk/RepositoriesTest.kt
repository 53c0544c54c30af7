package io.torbetia.scribeupsdk

import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.models.SimpleSuccessResponse
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.data.repository.SessionRepository
import io.torbetia.scribeupsdk.di.kodein
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repositories as Kodein wires them, against the vendor API stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private lateinit var jobs: JobRepository
    private lateinit var sessions: SessionRepository

    @Before
    fun setUp() {
        SubscriptionManager.initialize(RuntimeEnvironment.getApplication())
        standIn("reset")
        jobs = kodein.direct.instance()
        sessions = kodein.direct.instance()
    }

    private val cookies = listOf(mapOf<String, Any>("name" to "session", "value" to "s1", "domain" to "login.streamflix.example"))

    private fun createSession(merchantId: String = "streamflix", token: String = STREAMFLIX_TOKEN, cookies: List<Map<String, Any>> = this.cookies) =
        runBlocking { sessions.createSession(cookies, merchantId, STREAMFLIX_JOB, 1, mapOf("k" to "v"), token, "sandbox") }

    @Test
    fun getJobStatus_returnsTheJob_andNullForWrongTokenOrUnknownJob() = runBlocking {
        val job = jobs.getJobStatus(STREAMFLIX_TOKEN, STREAMFLIX_JOB, "sandbox")!!
        assertEquals("streamflix", job.merchant.merchantId)
        assertEquals("cookie_url", "https://login.streamflix.example/", job.merchant.sdkAuthCheck.cookieUrl)
        assertTrue(job.sdkUploads!!["sdk_html"]!!.startsWith("https://uploads.sdkhost.example/$STREAMFLIX_JOB/sdk_html?"))
        assertNull(jobs.getJobStatus("wrong", STREAMFLIX_JOB, "sandbox"))
        assertNull(jobs.getJobStatus(STREAMFLIX_TOKEN, "job-unknown", "sandbox"))
    }

    @Test
    fun createSession_validSession_invalidWithoutCookies_errorDetail_blankMerchant() {
        val session = createSession() as Result.Success
        assertTrue(session.body.valid)
        assertEquals("v", standIn().getAsJsonObject("sessions").getAsJsonObject(session.body.id)
            .getAsJsonObject("context").get("k").asString)

        // valid=false is internal error 2003, which standardizeError hands on as 1000
        assertEquals(Result.Error(201, "Session response is invalid", SubscriptionManagerError(1000, "Unexpected Error")),
            createSession(cookies = emptyList()))

        assertEquals(Result.Error(401, "Invalid token"), createSession(token = "wrong"))
        assertEquals(Result.Error(0, "merchant_id is required"), createSession(merchantId = " "))
    }

    @Test
    fun startJob_succeedsWithSession_rejectsBlankJob_andReturnsHttpErrors() = runBlocking {
        val session = (createSession() as Result.Success).body
        assertEquals(Result.Success(SimpleSuccessResponse(true), 200),
            jobs.startJob(STREAMFLIX_TOKEN, STREAMFLIX_JOB, session.id, "sandbox"))
        val job = standIn().getAsJsonObject("jobs").getAsJsonObject(STREAMFLIX_JOB)
        assertEquals("STARTED", job.get("status").asString)
        assertEquals(session.id, job.get("session_id").asString)

        assertEquals(Result.Error(0, "jobId is required"), jobs.startJob(STREAMFLIX_TOKEN, " ", session.id, "sandbox"))
        val refused = jobs.startJob(STREAMFLIX_TOKEN, STREAMFLIX_JOB, "sess-unknown", "sandbox") as Result.Error
        assertEquals(409, refused.statusCode)
        assertEquals("{\"detail\":\"Unknown session\"}", refused.errorMessage)
    }

    @Test
    fun updateJobStatus_setsStatus_andFalseSuccessGivesEmptyString() = runBlocking {
        assertNull(jobs.updateJobStatus(STREAMFLIX_TOKEN, STREAMFLIX_JOB, "COMPLETED", "sandbox"))
        assertEquals("COMPLETED", standIn().getAsJsonObject("jobs").getAsJsonObject(STREAMFLIX_JOB).get("status").asString)
        assertEquals("", jobs.updateJobStatus(STREAMFLIX_TOKEN, STREAMFLIX_JOB, "NOT_A_STATUS", "sandbox"))
    }

    @Test
    fun uploads_putFilesWithTheirContentType() = runBlocking {
        val logging: LoggingRepository = kodein.direct.instance()
        val urls = jobs.getJobStatus(STREAMFLIX_TOKEN, STREAMFLIX_JOB, "sandbox")!!.sdkUploads!!
        val dir = RuntimeEnvironment.getApplication().cacheDir
        logging.uploadLogFile(File(dir, "l.json").apply { writeText("[1]") }, urls["sdk_logs"]!!)
        logging.uploadHtmlFile(File(dir, "p.html").apply { writeText("<html></html>") }, urls["sdk_html"]!!)
        val uploads = standIn().getAsJsonObject("uploads")
        assertEquals("application/json", uploads.getAsJsonObject("/$STREAMFLIX_JOB/sdk_logs").get("content_type").asString)
        assertEquals("[1]", uploadBody("/$STREAMFLIX_JOB/sdk_logs"))
        assertEquals("text/html", uploads.getAsJsonObject("/$STREAMFLIX_JOB/sdk_html").get("content_type").asString)
        assertEquals("<html></html>", uploadBody("/$STREAMFLIX_JOB/sdk_html"))
    }
}
