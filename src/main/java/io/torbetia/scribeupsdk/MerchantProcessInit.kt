/*
 * Sets up remote logging, a cleanup manager and a per-process WebView data directory when the
 * Android framework creates this provider during process startup, before any activity runs.
 * onCreate starts Datadog first, then logs, then runs SDKCleanupManager.init, all inside one try,
 * so a throw at any step skips the later steps of that block but never stops the process from
 * starting. The WebView suffix step runs afterwards on every path, even when the context was null
 * or the block above failed. The provider serves no data, and onCreate always returns true.
 */
package io.torbetia.scribeupsdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView

import io.torbetia.scribeupsdk.util.DDSite
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.SDKCleanupManager
import io.torbetia.scribeupsdk.util.TorbeTiaDDConfig
import io.torbetia.scribeupsdk.util.TorbeTiaLog

class MerchantProcessInit : ContentProvider() {
    /**
     * Initializes Datadog logging and SDK cleanup manager in merchant process.
     * Called automatically by ContentProvider framework during app startup in merchant process.
     */
    override fun onCreate(): Boolean {
        // Initialize Datadog logging and SDK cleanup manager in merchant process
        context?.let { ctx ->
            try {
                // Initialize Datadog logging first
                DatadogBootstrap.initialize(
                    ctx, TorbeTiaDDConfig(
                        clientToken = "<DATADOG_CLIENT_TOKEN>",
                        site = DDSite.US5,
                        environment = "production"
                    )
                )

                // These events are logged only after DatadogBootstrap.initialize has returned
                // without throwing, so they go through the logger that was just configured.
                TorbeTiaLog.log("Datadog initialized successfully in merchant process",
                    eventData = mapOf("evt_id" to "MPI_020_a"))

                // The value of processName is a fixed label written here, not read from the
                // running process.
                TorbeTiaLog.log("Merchant process initialization starting",
                    eventData = mapOf(
                        "evt_id" to "MPI_010_a",
                        "androidVersion" to Build.VERSION.SDK_INT.toString(),
                        "processName" to "merchant"
                    ))

                // Initialize SDK cleanup manager
                SDKCleanupManager.init(ctx)

                // Reached only when both DatadogBootstrap.initialize and SDKCleanupManager.init
                // returned normally.
                TorbeTiaLog.log("SDK cleanup manager initialized successfully",
                    eventData = mapOf("evt_id" to "MPI_030_a")
                )
            } catch (e: Exception) {
                // Fail silently - don't crash merchant app if logging/cleanup setup fails
                // Use Android Log if TorbeTiaLog is not available
                Log.e("MerchantProcessInit", "Failed to initialize logging/cleanup: ${e.message}", e)
            }
        } ?: run {
            // With no context, neither Datadog nor the cleanup manager is started, but onCreate
            // still goes on to the WebView step and returns true.
            Log.w("MerchantProcessInit", "Context is null during merchant process init")
        }

        // Set WebView data directory suffix for this process.
        // Note: WebView.setDataDirectorySuffix() can only be called once per process,
        // before any WebView instances are created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // A distinct suffix gives this process its own WebView data directory; from API 28
                // the platform does not let several processes of one app share a WebView data
                // directory.
                WebView.setDataDirectorySuffix("merchant")
                // Logged only if setDataDirectorySuffix returned without throwing.
                TorbeTiaLog.log("WebView data directory suffix set successfully",
                    eventData = mapOf(
                        "evt_id" to "MPI_040_a",
                        "suffix" to "merchant"
                    ))
            } catch (e: IllegalStateException) {
                // This can happen if:
                // 1. WebView has already been initialized (too late in ContentProvider)
                // 2. WebView suffix was already set
                // 3. A WebView instance was created before this point
                TorbeTiaLog.log(
                    "WebView already initialized, data directory suffix not applied: ${e.message}",
                    level = TorbeTiaLog.Level.WARN,
                    eventData = mapOf(
                        "evt_id" to "MPI_050_a",
                        "error" to (e.message ?: "Unknown error")
                    )
                )
            } catch (e: Exception) {
                // Unexpected error - log but don't crash
                TorbeTiaLog.log(
                    "Unexpected error setting WebView data directory: ${e.message}",
                    level = TorbeTiaLog.Level.ERROR,
                    eventData = mapOf(
                        "evt_id" to "MPI_060_a",
                        "error" to (e.message ?: "Unknown error"),
                        "errorType" to e::class.simpleName
                    )
                )
            }
        } else {
            // Below API 28 the suffix method does not exist, so only a log is written; the "28"
            // reported here is the value of Build.VERSION_CODES.P checked above.
            TorbeTiaLog.log("WebView data directory suffix not supported on this Android version",
                eventData = mapOf(
                    "evt_id" to "MPI_070_a",
                    "androidVersion" to Build.VERSION.SDK_INT.toString(),
                    "requiredVersion" to "28"
                ))
        }

        // This event is written on every path through onCreate, including after the failures
        // caught above have been logged.
        TorbeTiaLog.log("Merchant process initialization completed successfully",
            eventData = mapOf("evt_id" to "MPI_080_a")
        )

        // Returning true tells the framework the provider loaded; every failure above has already
        // been caught and logged rather than thrown.
        return true
    }

    /**
     * This and the other data methods below are stubs: reads, getType and insert always return
     * null.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Delete and update always report 0 rows changed, so no caller can alter data through this
     * provider.
     */
    override fun delete(
        uri: Uri, selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0
}
