package io.torbetia.scribeupsdk

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.data.logger.InterceptLogger
import io.torbetia.scribeupsdk.data.logger.JsonLogger
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.data.upload.UploadManager
import io.torbetia.scribeupsdk.data.upload.UploadWorker
import io.torbetia.scribeupsdk.di.kodein
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.SDKCleanupManager
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** Start-up, the background HTML upload and the log files. */
@RunWith(RobolectricTestRunner::class)
class StartupAndUploadTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val uploadUrls by lazy {
        runBlocking { kodein.direct.instance<JobRepository>().getJobStatus(STREAMFLIX_TOKEN, STREAMFLIX_JOB, "sandbox")!!.sdkUploads!! }
    }
    private val page by lazy { File(context.cacheDir, "page.html").apply { writeText("<html>account</html>") } }

    @Before
    fun setUp() {
        standIn("reset")
        // What Android does when the merchant process starts; Robolectric creates no providers itself.
        Robolectric.setupContentProvider(MerchantProcessInit::class.java, "io.torbetia.scribeupsdk.merchantprocessinit")
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Meets the network constraint of the queued upload and waits until it has run once. */
    private fun runNewestUpload(): WorkInfo {
        var pending: WorkInfo? = null
        idleUntil {
            pending = WorkManager.getInstance(context).getWorkInfosForUniqueWork("torbetia-sdk-uploads").get().firstOrNull { !it.state.isFinished }
            pending != null
        }
        var info = pending!!
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(info.id)
        idleUntil {
            info = WorkManager.getInstance(context).getWorkInfoById(info.id).get()!!
            info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED
        }
        return info
    }

    @Test
    fun startup_providerAndInitialize_setUpLogging_providerSetsWebViewSuffix() {
        val provider = context.packageManager.resolveContentProvider("io.torbetia.scribeupsdk.merchantprocessinit", 0)!!
        assertEquals("io.torbetia.scribeupsdk:merchant", provider.processName)
        val startup = context.packageManager.getProviderInfo(
            ComponentName(context, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        assertEquals("androidx.startup", startup.metaData.getString("androidx.work.WorkManagerInitializer"))
        assertEquals("merchant", ReflectionHelpers.callStaticMethod<String>(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"))

        fun resetLogging() {
            ReflectionHelpers.setStaticField(DatadogBootstrap::class.java, "initialized", false)
            ReflectionHelpers.setField(SubscriptionManager.getInstance(), "initialized", false)
            assertThrows(IllegalStateException::class.java) { TorbeTiaLog.log("no logging yet") }
        }
        resetLogging()
        Robolectric.setupContentProvider(MerchantProcessInit::class.java, "io.torbetia.scribeupsdk.merchantprocessinit")
        TorbeTiaLog.log("logged after the provider")
        resetLogging()
        SubscriptionManager.initialize(context)
        TorbeTiaLog.log("logged after initialize")
    }

    @Test
    fun htmlUpload_queuedCleanupPutsTheFileAndDeletesIt() {
        SDKCleanupManager.queueCleanup(mapOf("html" to uploadUrls["sdk_html"]!!), page)
        assertEquals(WorkInfo.State.SUCCEEDED, runNewestUpload().state)
        val upload = standIn().getAsJsonObject("uploads").getAsJsonObject("/$STREAMFLIX_JOB/sdk_html")
        assertEquals("text/html", upload.get("content_type").asString)
        assertEquals("<html>account</html>", upload.get("body").asString)
        assertFalse(page.exists())

        // before Android 12 the expedited upload runs in the foreground, with the worker's notification
        val worker = TestListenableWorkerBuilder.from(context, UploadWorker::class.java).build()
        val notification = worker.foregroundInfoAsync.get().notification
        assertNotNull(NotificationManagerCompat.from(context).getNotificationChannel(notification.channelId))
    }

    @Test
    fun uploadWorker_missingUrlOrFileSucceedsWithoutCall_failedUploadRetriesAndKeepsFile() {
        UploadManager.enqueue(context, emptyMap(), page)
        assertEquals(WorkInfo.State.SUCCEEDED, runNewestUpload().state)
        UploadManager.enqueue(context, mapOf("sdk_html" to uploadUrls["sdk_html"]!!), File(context.cacheDir, "none.html"))
        assertEquals(WorkInfo.State.SUCCEEDED, runNewestUpload().state)
        assertEquals(0, standIn().getAsJsonObject("uploads").size())

        UploadManager.enqueue(context, mapOf("sdk_html" to uploadUrls["sdk_html"]!!.replace("X-Signature=", "X-Signature=0")), page)
        val failed = runNewestUpload()
        assertEquals(WorkInfo.State.ENQUEUED, failed.state)
        assertEquals(1, failed.runAttemptCount)
        assertTrue(page.exists())
        assertNull(uploadBody("/$STREAMFLIX_JOB/sdk_html"))
    }

    @Test
    fun logFiles_writtenByFlushAndTimer_uploadSendsAndClears_failedUploadKeeps() {
        val repository: LoggingRepository = kodein.direct.instance()
        val logFile = File(context.cacheDir, JsonLogger.FILE_NAME)
        JsonLogger.getInstance().log("page one finished")
        idleUntil { JsonLogger.getInstance().flushNow(context); logFile.exists() && logFile.readText().contains("page one finished") }

        val interceptFile = File(context.cacheDir, InterceptLogger.FILE_NAME)
        InterceptLogger.getInstance().flushNow(context)
        InterceptLogger.getInstance().record(mapOf("access_token" to "tk-timer"))
        idleUntil(5_000) { interceptFile.exists() && interceptFile.readText().contains("tk-timer") }

        runBlocking { JsonLogger.getInstance().upload(uploadUrls["sdk_logs"]!!, repository) }
        assertTrue(uploadBody("/$STREAMFLIX_JOB/sdk_logs")!!.contains("page one finished"))
        idleUntil { !logFile.exists() }

        runBlocking { InterceptLogger.getInstance().upload("${uploadUrls["sdk_interceptions"]}0", repository) }
        assertNull(uploadBody("/$STREAMFLIX_JOB/sdk_interceptions"))
        assertTrue(interceptFile.readText().contains("tk-timer"))

        // a line logged while the file is on its way is kept for the next upload
        fun written(line: String) = JsonLogger.getInstance().run { log(line); idleUntil { flushNow(context); logFile.readText().contains(line) } }
        written("page two finished")
        val slowUpload = LoggingRepository(object : S3Api {
            override suspend fun upload(contentTypeHeader: String, url: String, body: RequestBody): ResponseBody? {
                written("page three started")
                return null
            }
        })
        runBlocking { JsonLogger.getInstance().upload(uploadUrls["sdk_logs"]!!, slowUpload) }
        idleUntil { !logFile.exists() }
        val left = JsonLogger.getInstance().run { flushNow(context); logFile.readText() }
        assertFalse(left.contains("page two finished"))
        assertTrue(left.contains("page three started"))
    }
}
