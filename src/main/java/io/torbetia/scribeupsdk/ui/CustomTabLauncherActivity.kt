/*
 * Opens the URL passed in the "url" extra in a Chrome Custom Tab and stays beneath it, finishing
 * when the user returns or when a close deep link arrives. A close link can arrive in onCreate or
 * onNewIntent; either path clears the fragment's Custom Tab flag, optionally requests a reload,
 * then calls forceCloseCustomTab, which pulls the app task forward, queues relaunches and
 * finishes. The tabLaunched and awaitingTab flags let onResume tell the resume right after launch
 * apart from a real return. The companion keeps the latest live instance so closeIfActive can
 * close it from outside. onDestroy always unbinds the Custom Tabs service and resets the flag.
 */
package io.torbetia.scribeupsdk.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.data.SdkConstants
import io.torbetia.scribeupsdk.util.TorbeTiaLog

class CustomTabLauncherActivity : Activity() {
    
    companion object {
        @Volatile
        private var currentInstance: CustomTabLauncherActivity? = null
        
        /**
         * Does nothing when no instance is live. Otherwise it runs the same force-close path as a
         * close deep link but skips the flag reset, which onDestroy then performs once finish
         * takes effect.
         */
        fun closeIfActive() {
            currentInstance?.let { instance ->
                TorbeTiaLog.log("CustomTabLauncherActivity: Closing active instance")
                instance.forceCloseCustomTab()
            }
        }
        
        /**
         * Both forms require the scheme to equal SdkConstants.overrideScheme. For example, with
         * package com.example.app, host "com.example.app" with path "/closeSafari" matches, host
         * "other" does not, and path "/closeSafari/x" never matches. With a null context the
         * package form accepts any host; the instance wrapper always passes the activity, so the
         * host check applies there.
         */
        private fun isCloseSafariDeepLink(uri: Uri, context: Context? = null): Boolean {
            if (uri.scheme != SdkConstants.overrideScheme) return false
            
            // Check for generic pattern: torbetia://closeSafari
            if (uri.host == "closeSafari" && (uri.path.isNullOrEmpty())) {
                return true
            }
            
            // Check for package-specific pattern: torbetia://{packageName}/closeSafari
            if (uri.path == "/closeSafari") {
                // Check if host matches package name when a context is available
                return if (context != null) {
                    uri.host == context.packageName
                } else {
                    // Without context, accept any host
                    true
                }
            }
            
            return false
        }
        
        /**
         * Only a reload value equal to "false" in any letter case turns reload off.
         * "?reload=FALSE" gives false, while "?reload=0", "?reload=" or no parameter give true.
         */
        private fun shouldReloadOnCloseSafari(uri: Uri): Boolean {
            // Parse ?reload= parameter; default is true (reload app)
            val reload = uri.getQueryParameter("reload")
            // If param is present and equals "false" (case-insensitive), do not reload
            return !(reload?.equals("false", ignoreCase = true) == true)
        }
    }
    
    /**
     * Passes this activity as the context, so the host of the package-specific form must equal
     * this app's package name.
     */
    private fun isCloseSafariDeepLink(uri: Uri): Boolean {
        return Companion.isCloseSafariDeepLink(uri, this)
    }
    
    /**
     * Set only after launchUrl returns without throwing. It is saved across recreation so onResume
     * can still finish the activity afterwards.
     */
    private var tabLaunched = false
    /**
     * True from the launch until the first onResume, which runs before the tab covers this
     * activity; only a later resume means the user came back.
     */
    private var awaitingTab = false
    /**
     * Set and cleared only by the serviceConnection callbacks.
     */
    private var customTabsClient: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded first so closeIfActive can reach even an instance that is about to close
        // through the deep-link path.
        currentInstance = this
        
        // Initialize SubscriptionManager
        SubscriptionManager.initialize(this)
        
        TorbeTiaLog.log(
            "CustomTabLauncherActivity: onCreate called",
            data = mapOf(
                "hasData" to (intent?.data != null).toString(),
                "intentData" to (intent?.data?.toString() ?: "null"),
                "action" to (intent?.action ?: "null")
            )
        )
        
        // Check if this is a callback from OAuth
        intent?.data?.let { uri ->
            if (isCloseSafariDeepLink(uri)) {
                // The link is handled before binding or launching, so a close link that starts a
                // fresh instance never opens a tab. The early return leaves the service unbound,
                // and onDestroy's catch absorbs the failed unbind.
                val shouldReload = shouldReloadOnCloseSafari(uri)
                TorbeTiaLog.log(
                    "CustomTabLauncherActivity: Callback received in onCreate",
                    data = mapOf(
                        "url" to uri.toString(),
                        "shouldReload" to shouldReload.toString()
                    )
                )
                
                // Reset the active flag and optionally trigger reload
                if (shouldReload) {
                    SubscriptionManagerFragment.resetCustomTabActiveFlagAndReload()
                } else {
                    SubscriptionManagerFragment.resetCustomTabActiveFlag()
                }
                // Close Custom Tab
                forceCloseCustomTab()
                return
            }
        }
        
        // Bind to Custom Tabs service
        val packageName = CustomTabsClient.getPackageName(this, null)
        // getPackageName returns null when no installed browser offers the Custom Tabs service.
        // Binding is then skipped, but launching is still attempted.
        if (packageName != null) {
            CustomTabsClient.bindCustomTabsService(this, packageName, serviceConnection)
        }
        
        // Null only on a fresh start. After recreation the tab is already open, so it is not
        // relaunched, and tabLaunched comes back through onRestoreInstanceState.
        if (savedInstanceState == null) {
            val url = intent?.getStringExtra("url")
            // A missing extra ends the activity at once; onDestroy still resets the fragment flag.
            if (url == null) {
                TorbeTiaLog.log(
                    "CustomTabLauncherActivity: No URL provided",
                    level = TorbeTiaLog.Level.ERROR
                )
                finish()
                return
            }
            
            TorbeTiaLog.log(
                "CustomTabLauncherActivity: Launching Chrome Custom Tab",
                data = mapOf(
                    "url" to url,
                    "packageName" to packageName
                )
            )
            
            val customTabsIntent = CustomTabsIntent.Builder(customTabsSession)
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setUrlBarHidingEnabled(true)
                .build()
            
            try {
                // launchUrl starts an activity above this one. If nothing can handle it, the
                // exception is caught and the launcher finishes without setting either flag.
                customTabsIntent.launchUrl(this, Uri.parse(url))
                tabLaunched = true
                // Example: onCreate sets both flags. The following onResume sees awaitingTab true
                // and only clears it. When the user closes the tab, the next onResume sees
                // tabLaunched true and awaitingTab false, and finishes.
                awaitingTab = true
            } catch (e: Exception) {
                TorbeTiaLog.log(
                    "CustomTabLauncherActivity: Failed to launch Custom Tab",
                    level = TorbeTiaLog.Level.ERROR,
                    data = mapOf("error" to (e.message ?: ""))
                )
                finish()
            }
        }
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the callback data rather than
        // the launch intent.
        setIntent(intent)
        
        TorbeTiaLog.log(
            "CustomTabLauncherActivity: onNewIntent called",
            data = mapOf(
                "hasData" to (intent?.data != null).toString(),
                "intentData" to (intent?.data?.toString() ?: "null"),
                "action" to (intent?.action ?: "null")
            )
        )
        
        // The OAuth callback will come as an intent with data
        intent?.data?.let { uri ->
            TorbeTiaLog.log(
                "CustomTabLauncherActivity: Processing URI",
                data = mapOf(
                    "scheme" to (uri.scheme ?: "null"),
                    "host" to (uri.host ?: "null"),
                    "fullUri" to uri.toString()
                )
            )
            
            // Check if this is a callback from OAuth
            if (isCloseSafariDeepLink(uri)) {
                val shouldReload = shouldReloadOnCloseSafari(uri)
                TorbeTiaLog.log(
                    "CustomTabLauncherActivity: OAuth callback matched, attempting to close Custom Tab",
                    data = mapOf(
                        "url" to uri.toString(),
                        "shouldReload" to shouldReload.toString()
                    )
                )
                
                // Reset the active flag and optionally trigger reload
                if (shouldReload) {
                    SubscriptionManagerFragment.resetCustomTabActiveFlagAndReload()
                } else {
                    SubscriptionManagerFragment.resetCustomTabActiveFlag()
                }
                
                // Close Custom Tab
                forceCloseCustomTab()
            } else {
                // A non-matching link is only logged, and the activity stays open under the tab.
                TorbeTiaLog.log(
                    "CustomTabLauncherActivity: URI did not match expected callback",
                    data = mapOf(
                        "expectedFormat" to "torbetia://{packageName}/closeSafari or torbetia://closeSafari",
                        "actualScheme" to (uri.scheme ?: "null"),
                        "actualHost" to (uri.host ?: "null"),
                        "actualPath" to (uri.path ?: "null")
                    )
                )
            }
        } ?: TorbeTiaLog.log("CustomTabLauncherActivity: No data in intent")
    }
    
    /**
     * Clearing awaitingTab on every resume means only resumes after the first one following launch
     * count as a return from the tab.
     */
    override fun onResume() {
        super.onResume()
        // If we launched the tab and returned to this activity, finish
        if (tabLaunched && !awaitingTab) {
            TorbeTiaLog.log("CustomTabLauncherActivity: Finishing after Custom Tab closed")
            // Bring the app to foreground
            try {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Moving the app's first task forward is best effort. A failure is logged as a
                // warning, and the activity still finishes.
                am.appTasks.firstOrNull()?.moveToFront()
            } catch (e: Exception) {
                TorbeTiaLog.log(
                    "CustomTabLauncherActivity: Could not move app to front",
                    level = TorbeTiaLog.Level.WARN
                )
            }
            finish()
        }
        awaitingTab = false
    }
    
    private val serviceConnection = object : CustomTabsServiceConnection() {
        // Called on the main thread once bindCustomTabsService connects. The session is created
        // with no navigation callback.
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            TorbeTiaLog.log("CustomTabLauncherActivity: Custom Tabs service connected")
            customTabsClient = client
            // Create a session for better control
            customTabsSession = client.newSession(null)
        }
        
        override fun onServiceDisconnected(name: ComponentName) {
            TorbeTiaLog.log("CustomTabLauncherActivity: Custom Tabs service disconnected")
            customTabsClient = null
            customTabsSession = null
        }
    }
    
    /**
     * Performs one synchronous move to front, then leaves three relaunch attempts queued on the
     * main looper. finish runs in the finally block whether or not the first step throws.
     */
    private fun forceCloseCustomTab() {
        TorbeTiaLog.log("CustomTabLauncherActivity: Attempting to force close Custom Tab")
        
        try {
            // To close the Custom Tab we:
            // 1. Bring our app to foreground
            // 2. Relaunch our app to clear the Custom Tab task stack
            
            // Use ActivityManager to move our app task to front
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.appTasks.firstOrNull()?.let { appTask ->
                TorbeTiaLog.log("CustomTabLauncherActivity: Moving app task to front")
                appTask.moveToFront()
            }
            
            // Retry relaunching our app after several delays
            val multiDelays = listOf(100L, 300L, 500L)
            // Each delay counts from this call, not from the previous attempt. The attempts
            // therefore land about 100, 300 and 500 ms later, and each repeats the move to front
            // and a relaunch.
            multiDelays.forEach { delay ->
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        // First check if there are any remaining app tasks
                        val delayedAm = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val tasks = delayedAm.getAppTasks()
                        tasks.firstOrNull()?.let { task ->
                            task.moveToFront()
                        }
                        
                        // Also try starting a new instance of our app
                        packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // These flags ask the system to reuse or reorder an existing instance
                            // of the app's launcher activity rather than stack a new copy.
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher activity, and that case skips the relaunch.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            startActivity(intent)
                        }
                    } catch (e: Exception) {
                        // A failure in one attempt is logged with its delay and does not cancel
                        // the other queued attempts.
                        TorbeTiaLog.log(
                            "CustomTabLauncherActivity: Error in delayed app launch attempt $delay",
                            level = TorbeTiaLog.Level.ERROR,
                            data = mapOf("error" to (e.message ?: ""))
                        )
                    }
                }, delay)
            }
            
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "CustomTabLauncherActivity: Error while force closing Custom Tab",
                level = TorbeTiaLog.Level.ERROR,
                data = mapOf("error" to (e.message ?: ""))
            )
        } finally {
            // Always finish this activity
            finish()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Unbind service connection
        try {
            // Binding is skipped on the close-link path and when no provider package exists, so
            // this call can throw in normal flows.
            unbindService(serviceConnection)
        } catch (e: Exception) {
            // Service was not bound, ignore
        }
        
        if (currentInstance == this) {
            currentInstance = null
        }
        
        // Reset the Custom Tab active flag
        SubscriptionManagerFragment.resetCustomTabActiveFlag()
        // The reset runs on every destruction, including after a reload was already requested, so
        // each destroyed instance leaves the fragment flag cleared.
        TorbeTiaLog.log("CustomTabLauncherActivity: Reset Custom Tab active flag")
    }
    
    // Persist whether the Custom Tab was launched
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only tabLaunched is saved. awaitingTab restarts as false, so the first resume after
        // recreation counts as the return from the tab and finishes the activity.
        outState.putBoolean("tabLaunched", tabLaunched)
    }
    
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate and before onResume, so the restored value is in place when onResume
        // checks it.
        tabLaunched = savedInstanceState.getBoolean("tabLaunched", false)
    }
}
