/*
 * Hosts a web-based subscription management page in a WebView and connects its header buttons,
 * Android Back and the page's navigation clients to result and event delivery through
 * SubscriptionManager. onViewCreated reads the URL and title from the fragment arguments,
 * configures and loads the WebView, then collects ViewModel events and passes each one to an
 * EventCollector bound to this fragment. SDK URIs with host event or close carry a base64url JSON
 * payload. handleSdkUri decodes that payload and forwards it, and a close also pops the fragment
 * off the back stack. A companion-held instance reference and a Custom Tab flag let code outside
 * the fragment reload the page after a Custom Tab returns. onCreateView registers the instance
 * reference and onDestroyView clears it.
 */
package io.torbetia.scribeupsdk.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.data.SdkConstants
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.databinding.FragmentSubscriptionManagerBinding
import io.torbetia.scribeupsdk.di.kodein
import io.torbetia.scribeupsdk.di.viewModelWithSavedStateHandle
import io.torbetia.scribeupsdk.isValidURL
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.kodein.di.DIAware
import org.kodein.di.LazyDI

/**
 * Subscription Manager fragment that displays the widget URL containing the subscription management UI.
 * 
 * - DI-aware via Kodein
 * - ViewModel created with a SavedStateHandle
 * - Collects events from the ViewModel
 */
class SubscriptionManagerFragment : Fragment(), DIAware {
    
    // MARK: - DI Setup
    
    override val di: LazyDI by lazy { kodein }
    
    // MARK: - ViewModel
    
    /**
     * ViewModel created via delegate with SavedStateHandle
     */
    internal val viewModel: SubscriptionManagerViewModel by viewModelWithSavedStateHandle()
    
    // MARK: - Properties
    
    private var _binding: FragmentSubscriptionManagerBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws,
     * because _binding is null then.
     */
    private val binding get() = _binding!!
    
    /**
     * Both are assigned from the arguments at the start of onViewCreated; reading either one
     * earlier throws an uninitialized-property exception.
     */
    private lateinit var url: String
    private lateinit var productName: String
    
    // Job for collecting UI events from ViewModel
    private var eventCollectionJob: Job? = null
    
    /**
     * Monitor shared by setMerchantLoginShown and getMerchantLoginShown, so both see one
     * consistent value of isMerchantLoginShown.
     */
    private val stateLock = Any()
    
    /**
     * True while a merchant login activity counts as open; set through setMerchantLoginShown and
     * reset to false whenever merchantLoginLauncher receives a result.
     */
    private var isMerchantLoginShown = false
    
    // Clears the merchant login flag and shows any returned error except a force close (9999)
    internal val merchantLoginLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isMerchantLoginShown = false
        // A missing result intent or a missing error extra yields null, and then no toast is
        // shown.
        val error = result.data?.getParcelableExtra<SubscriptionManagerError>("error")
        // Code 9999 is the force-close code that handleExitPress also delivers, so a force-close
        // result stays silent while any other error's message appears as a long toast.
        if (error != null && error.code != 9999) {
            Toast.makeText(requireContext(), error.message, Toast.LENGTH_LONG).show()
        }
    }
    
    internal fun setMerchantLoginShown(value: Boolean) {
        synchronized(stateLock) { isMerchantLoginShown = value }
    }

    internal fun getMerchantLoginShown(): Boolean {
        synchronized(stateLock) { return isMerchantLoginShown }
    }
    
    // MARK: - Lifecycle
    
    /**
     * Safely cleanup WebView to prevent memory leaks
     * Stops loading, removes delegates, and destroys WebView in correct order
     */
    private fun cleanupWebView(webView: WebView?) {
        // A null WebView returns at once, so callers can pass whatever the binding currently
        // holds.
        if (webView == null) return
        try {
            // Stop any ongoing loads first
            webView.stopLoading()
            
            // Clear content to release resources
            webView.loadUrl("about:blank")
            // Clearing history and the cache, including disk files because of the true argument,
            // runs after the blank load, so the old page's entries and stored resources are
            // released.
            webView.clearHistory()
            webView.clearCache(true)
            
            // Remove all delegates to break reference cycles
            webView.webViewClient = WebViewClient()
            // Plain clients replace SubscriptionWebViewClient and WebChromeClientImpl, which were built
            // with this fragment, so the WebView no longer holds the fragment through them.
            webView.webChromeClient = WebChromeClient()
            
            // Remove from parent view if needed
            webView.removeAllViews()
            (webView.parent as? ViewGroup)?.removeView(webView)
            
            // Destroy the WebView last (after all other cleanup)
            // Note: destroy() should be called on the UI thread. A detached view would hold its
            // own posted tasks until reattached, so this goes to the main looper instead.
            Handler(Looper.getMainLooper()).post {
                // The posted task runs after this method returns, so the view is already detached
                // from its parent; the inner catch keeps a late failure from escaping the posted
                // task.
                try {
                    webView.destroy()
                } catch (e: Throwable) {
                    // Ignore errors during destroy - WebView may already be destroyed
                }
            }
        } catch (e: Throwable) {
            // Ignore all WebView cleanup errors - WebView may already be destroyed
            // This prevents crashes during cleanup
        }
    }
    
    companion object {
        // Flag to track if a Custom Tab is currently active
        @Volatile
        var isCustomTabActive = false
            /**
             * Only code inside this class can set the flag to true; other code clears it through
             * the two reset functions below.
             */
            private set
        
        // Current instance, used to reload the WebView from outside the fragment
        @Volatile
        private var currentInstance: SubscriptionManagerFragment? = null
        
        private const val ARG_URL = "arg_url"
        private const val ARG_PRODUCT_NAME = "arg_product_name"
        
        /**
         * The arguments go into a Bundle so they survive fragment recreation; onViewCreated reads
         * them back and turns a missing string into an empty one.
         */
        fun newInstance(url: String, productName: String = ""): SubscriptionManagerFragment {
            return SubscriptionManagerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_PRODUCT_NAME, productName)
                }
            }
        }
        
        /**
         * Reset the Custom Tab active flag
         */
        fun resetCustomTabActiveFlag() {
            isCustomTabActive = false
        }

        /**
         * Reset the Custom Tab active flag and refresh WebView in one call.
         */
        fun resetCustomTabActiveFlagAndReload() {
            // currentInstance is null when no fragment view exists, and then only the flag is
            // cleared.
            isCustomTabActive = false
            currentInstance?.reloadWebView()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the FragmentManager adds the returned root view to the
        // container itself.
        _binding = FragmentSubscriptionManagerBinding.inflate(inflater, container, false)
        // Store this instance for reload access
        currentInstance = this
        return binding.root
    }
    
    /**
     * Handle the exit button press.
     *
     * On the TorbeTia widget, the WebView itself owns the exit confirmation
     * overlay, so on native close (top-right X or Android Back) we ask the
     * WebView to show its confirmation UI by sending a window message.
     * On any other page the screen closes immediately with a force-close result.
     */
    internal fun handleExitPress() {
        TorbeTiaLog.log(
            "Close/Back triggered in SubscriptionManagerFragment",
            metadata = mapOf("evt_id" to "SMC_020")
        )
        
        // Used only in the log metadata below; the text unknown is logged when the WebView has no
        // URL yet.
        val currentURL = binding.webView.url ?: "unknown"
        
        // Check if this is TorbeTia widget or external URL
        if (isTorbeTiaWidget()) {
            // Ask the web app to open its exit-confirm modal
            // The modal handles all content and styling - no Android strings needed.
            val script = "window.postMessage('SHOW_EXIT_CONFIRMATION', '*');"
            // The null callback discards the script's return value; no native step follows, so the
            // fragment stays on screen and the page decides what happens next.
            binding.webView.evaluateJavascript(script, null)
            TorbeTiaLog.log(
                "Sent exit confirmation message to WebView",
                metadata = mapOf("currentURL" to currentURL, "evt_id" to "SMC_026")
            )
        } else {
            // For external URLs, close immediately (no modal)
            TorbeTiaLog.log(
                "Closing directly for non-TorbeTia widget page",
                metadata = mapOf("currentURL" to currentURL, "evt_id" to "SMC_027")
            )
            
            // Deliver force-close result (code 9999)
            SubscriptionManager.getInstance().deliverResult(
                SubscriptionManagerError(9999, "ForceClose"),
                null
            )
            // Pop out of the fragment after delivering the result
            parentFragmentManager.popBackStack()
        }
    }
    
    /**
     * JavaScript is enabled below; the postMessage exit flow in handleExitPress and the SDK page
     * both depend on it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // A missing argument becomes an empty string, which isValidURL then judges like any other
        // URL before anything is loaded.
        url = requireArguments().getString(ARG_URL) ?: ""
        productName = requireArguments().getString(ARG_PRODUCT_NAME) ?: ""
        
        TorbeTiaLog.log(
            "SubscriptionManagerFragment viewDidLoad",
            metadata = mapOf(
                "productName" to productName,
                "evt_id" to "SMC_010"
            )
        )
        
        binding.apply {
            titleTextView.text = productName
            
            // Set up refresh button
            refreshButton.setOnClickListener {
                TorbeTiaLog.log(
                    "Refresh button tapped in SubscriptionManagerFragment",
                    metadata = mapOf("evt_id" to "SMC_030")
                )
                
                // Reloads the page currently shown, not the argument URL, so after in-page
                // navigation the refresh stays on the current page.
                binding.webView.reload()
            }
            
            // Set up close button
            closeButton.setOnClickListener {
                handleExitPress()
            }
            
            // Route Android Back to the same exit handling as the close button
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    // The callback is bound to viewLifecycleOwner, so it is removed when the view
                    // is destroyed and does not pile up across view recreations.
                    override fun handleOnBackPressed() {
                        handleExitPress()
                    }
                }
            )
            
            // Verify the header views are valid before configuring the WebView
            if (titleTextView == null || refreshButton == null || closeButton == null) {
                TorbeTiaLog.log(
                    "Header view not initialized",
                    level = TorbeTiaLog.Level.ERROR,
                    metadata = mapOf("evt_id" to "SMC_070")
                )
                // Returning here leaves onViewCreated entirely, so the WebView is neither
                // configured nor loaded and observeUiEvents is not started.
                return
            }
            
            // Configure WebView
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // With multiple windows supported, window.open and target=_blank requests reach the
            // chrome client's onCreateWindow instead of loading in place.
            webView.settings.setSupportMultipleWindows(true)
            
            // Set user agent to include package name for SDK identification
            // Format: {default UA} Host-{package} TorbeTiaIrisSDK-{version}
            try {
                val defaultUserAgent = webView.settings.userAgentString
                val packageName = requireContext().packageName
                val sdkVersion = "0.10.0"
                // Example: a default agent ending in Mobile Safari/537.36 in package
                // com.example.app becomes that agent followed by Host-com.example.app
                // TorbeTiaIrisSDK- and the version string above.
                webView.settings.userAgentString = "$defaultUserAgent Host-$packageName TorbeTiaIrisSDK-$sdkVersion"
                TorbeTiaLog.log(
                    "WebView user agent set",
                    metadata = mapOf(
                        "userAgent" to webView.settings.userAgentString,
                        "packageName" to packageName,
                        "evt_id" to "SMC_060"
                    )
                )
            } catch (exception: Exception) {
                // On failure the WebView keeps its default user agent and setup continues with the
                // clients.
                TorbeTiaLog.log(
                    "Failed to get default user agent",
                    level = TorbeTiaLog.Level.ERROR,
                    metadata = mapOf("evt_id" to "SMC_050")
                )
            }
            
            // Set WebViewClient to handle navigation
            try {
                // Both clients are built with this fragment, so their callbacks can reach its
                // internal methods such as the custom tab and browser openers.
                webView.webViewClient = SubscriptionWebViewClient(this@SubscriptionManagerFragment)
                webView.webChromeClient = WebChromeClientImpl(this@SubscriptionManagerFragment)
                TorbeTiaLog.log("WebView setup completed", metadata = mapOf("evt_id" to "SMC_080"))
            } catch (exception: Exception) {
                // If client setup throws, the URL below still loads, but with whatever clients the
                // WebView already had.
                TorbeTiaLog.log(
                    "Failed to initialize WebView",
                    level = TorbeTiaLog.Level.ERROR,
                    metadata = mapOf("evt_id" to "SMC_040")
                )
            }
            
            // Load URL if valid
            if (isValidURL(url)) {
                TorbeTiaLog.log(
                    "Loading URL in WebView",
                    metadata = mapOf("url" to url, "evt_id" to "SMC_100")
                )
                webView.loadUrl(url)
            } else {
                // Create detailed error object
                val error = SubscriptionManagerError(
                    code = 1001,
                    message = "Invalid URL: $url"
                )
                
                TorbeTiaLog.log(
                    "Invalid URL provided",
                    level = TorbeTiaLog.Level.ERROR,
                    metadata = mapOf(
                        "url" to url,
                        "error" to error.message,
                        "evt_id" to "SMC_090"
                    )
                )
                
                // Deliver error to client
                SubscriptionManager.getInstance().deliverResult(error, null)
                // The error goes to the caller before the pop, so a result arrives even though no
                // page was ever shown.
                parentFragmentManager.popBackStack()
            }
        }
        
        // Start collecting UI events from ViewModel
        observeUiEvents()
    }

    // MARK: - Custom Tab Launcher
    
    /**
     * Open a URL in a Chrome Custom Tab via CustomTabLauncherActivity
     */
    internal fun openInCustomTab(targetUrl: String) {
        TorbeTiaLog.log(
            "Opening URL in Chrome Custom Tab",
            metadata = mapOf("url" to targetUrl, "evt_id" to "SMC_260")
        )
        
        // Mark that Custom Tab is active before launching it
        isCustomTabActive = true
        
        // Always use our own launcher Activity
        val intent = Intent(requireContext(), CustomTabLauncherActivity::class.java).putExtra("url", targetUrl)
        // The flag is already true when this fragment pauses for the new activity;
        // resetCustomTabActiveFlag or resetCustomTabActiveFlagAndReload clears it again.
        startActivity(intent)
    }
    
    /**
     * Open a URL in the external browser
     */
    internal fun openInExternalBrowser(targetUrl: String) {
        TorbeTiaLog.log(
            "Opening URL in external browser",
            metadata = mapOf("url" to targetUrl, "evt_id" to "SMC_261")
        )
        
        // Open in external browser
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
            // Uri.parse does not validate its input; if no app can handle the URI, startActivity
            // throws ActivityNotFoundException and the catch below logs it.
            requireContext().startActivity(browserIntent)
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "Failed to open URL in external browser",
                level = TorbeTiaLog.Level.ERROR,
                metadata = mapOf(
                    "url" to targetUrl,
                    "error" to (e.message ?: ""),
                    "evt_id" to "SMC_262"
                )
            )
        }
    }
    
    /**
     * Check if a URI is a closeSafari deep link
     * 
     * Supports two formats:
     *  - torbetia://closeSafari (no path)
     *  - torbetia://<host>/closeSafari (path is exactly "/closeSafari")
     */
    internal fun isCloseSafariDeepLink(uri: Uri): Boolean {
        // Must have scheme "torbetia"
        if (uri.scheme != SdkConstants.overrideScheme) return false
        
        // Check for format 1: host is "closeSafari" with empty/null path
        if (uri.host == "closeSafari" && (uri.path == null || uri.path?.isEmpty() == true)) {
            return true
        }
        
        // Check for format 2: path is exactly "/closeSafari"
        if (uri.path == "/closeSafari") return true
        
        return false
    }   
    
    /**
     * Observe UI events from ViewModel.
     * 
     * LIFECYCLE: Uses viewLifecycleOwner.lifecycleScope - automatically cancelled when view is destroyed
     */
    private fun observeUiEvents() {
        // Cancel any existing event collection before creating new one
        eventCollectionJob?.cancel()
        // This runs even when no previous job existed, as on the first call, so the cancel log
        // does not imply that something was running.
        TorbeTiaLog.log(
            "Timer cancelled", 
            metadata = mapOf("identifier" to "eventCollectionJob", "evt_id" to "THX_020")
        )
        
        // The view lifecycle scope cancels the collector when the view is destroyed, so each new
        // view starts a fresh collector.
        val scope = viewLifecycleOwner.lifecycleScope
        eventCollectionJob = scope.launch {
            TorbeTiaLog.log(
                "Timer initialized", 
                metadata = mapOf(
                    "identifier" to "eventCollectionJob",
                    "interval" to "continuous",
                    "evt_id" to "THX_010"
                )
            )

            // Collect UI events from ViewModel
            viewModel.events.collect { event ->
                EventCollector(this@SubscriptionManagerFragment).handle(event)
            }
        }
    }

    /**
     * Handle an SDK URI with host "event" or "close" (version 1 only).
     *
     * The base64url payload is padded and decoded with Android's Base64 class
     * (URL-safe alphabet). JSON decoding considers JSONObject, JSONArray, then raw string.
     */
    fun handleSdkUri(uri: Uri) {
        // A missing or non-numeric v, or any version other than 1, makes the URI a no-op.
        val v = uri.getQueryParameter("v")?.toIntOrNull() ?: return
        if (v != 1) return
        // Host matching ignores case, so EVENT and Close both dispatch; every other host is
        // ignored.
        when (uri.host?.lowercase()) {
            "event" -> handleEvent(uri)
            "close" -> handleClose(uri)
            else -> Unit
        }
    }

    /**
     * Each step must succeed or the event is dropped without a log. Example: a payload that
     * decodes to {"data":{"type":"x"}} delivers {"type":"x"}, while one that decodes to [1,2] or
     * to {"data":5} delivers nothing.
     */
    private fun handleEvent(uri: Uri) {
        val payloadStr = uri.getQueryParameter("payload") ?: return
        val decoded = decodeBase64UrlJson(payloadStr) ?: return
        val dict = decoded as? JSONObject ?: return
        val data = dict.opt("data") as? JSONObject ?: return
        SubscriptionManager.getInstance().deliverEvent(data)
    }

    /**
     * Unlike events, a close always delivers a result and pops the fragment, even with no payload
     * or an undecodable one, in which case both error and data are null.
     */
    private fun handleClose(uri: Uri) {
        val payloadStr = uri.getQueryParameter("payload")
        var error: SubscriptionManagerError? = null
        var data: JSONObject? = null
        if (payloadStr != null) {
            val decoded = decodeBase64UrlJson(payloadStr)
            val dict = decoded as? JSONObject
            val errVal = dict?.opt("error")
            // An error key set to JSON null counts the same as no error at all.
            if (errVal != null && errVal != JSONObject.NULL) {
                val errObj = errVal as? JSONObject
                // An error value that is not an object, such as a plain string, still yields an
                // error with code -1 and the message Unknown error, as does an object without a
                // code.
                val code = errObj?.optInt("code", -1) ?: -1
                // An absent or JSON-null message becomes Unknown error; a non-string message is
                // turned into text by optString.
                val message = (if (errObj?.has("message") == true && !errObj.isNull("message")) {
                    errObj.optString("message")
                } else null) ?: "Unknown error"
                error = SubscriptionManagerError(code, message)
            }
            data = dict?.opt("data") as? JSONObject
        }
        SubscriptionManager.getInstance().deliverResult(error, data)
        parentFragmentManager.popBackStack()
    }

    private fun decodeBase64UrlJson(b64url: String): Any? {
        // Add missing padding
        var padded = b64url
        // Base64url payloads often omit padding. Example: a 10-character payload gives 10 % 4 = 2,
        // so two = signs are added to reach 12; a remainder of 1 is left as is for decode to
        // reject.
        when (padded.length % 4) {
            2 -> padded += "=="
            3 -> padded += "="
            else -> {}
        }
        return try {
            // URL_SAFE makes - and _ decode as + and /; any decode failure, such as an illegal
            // character, returns null through the catch.
            val decodedBytes = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
            val s = String(decodedBytes, Charsets.UTF_8)
            parseJson(s)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The raw string is the last fallback, so this never returns null; valid base64 that is not
     * JSON comes back as a String, which the JSONObject casts in the callers then reject.
     */
    private fun parseJson(s: String): Any? {
        return try {
            JSONObject(s)
        } catch (_: Throwable) {
            try {
                JSONArray(s)
            } catch (_: Throwable) {
                s
            }
        }
    }
    
    /**
     * Check if current page is a TorbeTia widget
     */
    internal fun isTorbeTiaWidget(): Boolean {
        // Returns false before any page has loaded, which makes handleExitPress close directly.
        val currentURL = binding.webView.url ?: return false
        
        // A blank title or the "Webpage not available" title means the page failed to load
        val title = binding.webView.title
        // Example: an empty title, or the error page's Webpage not available title, fails this
        // check, so even a widget URL counts as not a widget and Back closes at once.
        val isSuccessWebpage = !title.isNullOrBlank() && 
                              binding.webView.title != "Webpage not available"
        
        // Check URL pattern for the widget host or localhost:3005
        val isWidget = currentURL.contains("widget.provider.example", ignoreCase = true) ||
                      currentURL.contains("localhost:3005", ignoreCase = false)
        
        // Both conditions must hold: the page loaded with a real title and the URL matches one of
        // the two patterns.
        return isSuccessWebpage && isWidget
    }
    
    /**
     * Reload the WebView if it's still available
     * Safe to call even if view is destroyed
     */
    private fun reloadWebView() {
        // Called through the companion, possibly after the view is gone; the _binding check makes
        // it a no-op in that case.
        try {
            // Check if view and binding are still valid
            if (_binding != null) {
                TorbeTiaLog.log(
                    "SubscriptionManagerFragment: Reloading WebView after Custom Tab close",
                    metadata = mapOf("evt_id" to "SMC_270")
                )
                binding.webView.reload()
            }
        } catch (e: Exception) {
            // Ignore - view might be in invalid state
            TorbeTiaLog.log(
                "SubscriptionManagerFragment: Error reloading WebView",
                level = TorbeTiaLog.Level.ERROR,
                metadata = mapOf("error" to (e.message ?: ""), "evt_id" to "SMC_271")
            )
        }
    }
    
    /**
     * Order matters: the collector is cancelled before the WebView is torn down so no event
     * handler touches the destroyed view, and _binding is cleared last because cleanupWebView
     * reads binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Cancel event collection FIRST before WebView cleanup
        if (eventCollectionJob?.isActive == true) {
            // An active job at this point is logged as a warning, before the explicit cancel
            // below.
            TorbeTiaLog.log(
                "Timer deinit without explicit cancel", 
                level = TorbeTiaLog.Level.WARN, 
                metadata = mapOf("identifier" to "eventCollectionJob", "evt_id" to "THX_030")
            )
        }
        eventCollectionJob?.cancel()
        TorbeTiaLog.log(
            "Timer cancelled", 
            metadata = mapOf("identifier" to "eventCollectionJob", "evt_id" to "THX_020")
        )
        eventCollectionJob = null
        
        // Clean up WebView - after canceling jobs
        cleanupWebView(binding.webView)

        // Clear singleton instance reference
        if (currentInstance == this) {
            // Only this instance clears the reference, so an older fragment being destroyed does
            // not unregister a newer one that already stored itself.
            currentInstance = null
        }

        // From here on, binding throws until the next onCreateView, and reloadWebView becomes a
        // no-op.
        _binding = null
    }
}
