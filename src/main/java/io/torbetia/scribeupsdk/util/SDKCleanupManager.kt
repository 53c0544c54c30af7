/*
 * Watches the app's process lifecycle and hands an HTML file to UploadManager for background
 * upload. init must run first: it stores the application context, creates the IO scope, and
 * registers both the lifecycle observer and a crash handler. Only queueCleanup passes a URL and
 * file. When the app stops or crashes, cleanup runs with no arguments and only logs that nothing
 * was queued. One job is tracked at a time, and each new request cancels the one before it.
 */
package io.torbetia.scribeupsdk.util

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import io.torbetia.scribeupsdk.data.upload.UploadManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object SDKCleanupManager : DefaultLifecycleObserver {

  private lateinit var appContext: Context
  private var scope: CoroutineScope? = null
  private var cleanupJob: Job? = null

  fun init(context: Context) {
    appContext = context.applicationContext
    // SupervisorJob keeps one failed cleanup coroutine from cancelling the scope and blocking
    // later launches.
    scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    // The previous handler is kept so the crash still reaches it; the launched cleanup is not
    // awaited before that call.
    val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      cleanupJob?.cancel()
      scope?.launch { cleanup() }
      defaultHandler?.uncaughtException(thread, throwable)
    }
  }

  override fun onStop(owner: LifecycleOwner) {
    cleanupJob?.cancel()
    TorbeTiaLog.log("Timer cancelled", attributes = mapOf("identifier" to "cleanupJob", "evt_id" to "THX_020"))
    // If onDestroy has already cleared scope, or init never ran, this launches nothing and
    // cleanupJob becomes null.
    cleanupJob = scope?.launch {
      TorbeTiaLog.log("Timer initialized", attributes = mapOf("identifier" to "cleanupJob", "interval" to "one-shot", "evt_id" to "THX_010"))
      cleanup()
    }
  }

  override fun onDestroy(owner: LifecycleOwner) {
    // An active job here means a cleanup was still running when the lifecycle reached destroy.
    if (cleanupJob?.isActive == true) {
      TorbeTiaLog.log("Timer deinit without explicit cancel", TorbeTiaLog.Level.WARN, mapOf("identifier" to "cleanupJob", "evt_id" to "THX_030"))
    }
    cleanupJob?.cancel()
    TorbeTiaLog.log("Timer cancelled", attributes = mapOf("identifier" to "cleanupJob", "evt_id" to "THX_020"))
    // Once scope is null, onStop and queueCleanup launch nothing until init runs again.
    scope?.cancel()
    scope = null
    ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
  }

  fun queueCleanup(uploadUrls: Map<String, String>, htmlFile: File?) {
    TorbeTiaLog.log("Starting cleanup process", attributes = mapOf(
      "hasHtmlFile" to (htmlFile != null).toString(),
      "uploadUrls" to uploadUrls.keys.joinToString(", "),
      "evt_id" to "SDK_010"
    ))

    cleanupJob?.cancel()
    TorbeTiaLog.log("Timer cancelled", attributes = mapOf("identifier" to "cleanupJob", "evt_id" to "THX_020"))
    cleanupJob = scope?.launch {
      TorbeTiaLog.log("Timer initialized", attributes = mapOf("identifier" to "cleanupJob", "interval" to "one-shot", "evt_id" to "THX_010"))
      cleanup(uploadUrls, htmlFile)
    }
  }

  private suspend fun cleanup(
    urls: Map<String, String> = emptyMap(),
    htmlFile: File? = null,
  ) {
    try {
      var itemCount = 0

      // Work is queued only when there is an "html" entry and the file is non-null and exists. For
      // example, {"html" to url} with a deleted file logs SDK_040 and leaves itemCount at 0.
      urls["html"]?.let { url ->
        htmlFile?.let { file ->
          if (file.exists()) {
            UploadManager.enqueue(
              appContext,
              mapOf("sdk_html" to url),
              file,
            )
            itemCount++
            TorbeTiaLog.log("Queued HTML file for upload", attributes = mapOf(
              "localPath" to file.path,
              "remoteURL" to url,
              "evt_id" to "SDK_020"
            ))
          } else {
            TorbeTiaLog.log("HTML file not found at path: ${file.path}", TorbeTiaLog.Level.WARN, mapOf("evt_id" to "SDK_040"))
          }
        }
      }

      // At most one item can be queued, so itemCount is either 0 or 1 here.
      if (itemCount > 0) {
        TorbeTiaLog.log("Starting background uploads", attributes = mapOf("itemCount" to itemCount.toString(), "evt_id" to "SDK_050"))
      } else {
        TorbeTiaLog.log("No items to upload", TorbeTiaLog.Level.WARN, mapOf("evt_id" to "SDK_060"))
      }
    } catch (e: Exception) {
      // Ignore cleanup errors
    }
  }
}
