package io.torbetia.scribeupsdk.ui.merchant

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.torbetia.scribeupsdk.data.InterceptorDelegate
import io.torbetia.scribeupsdk.data.SdkConstants
import io.torbetia.scribeupsdk.data.logger.InterceptLogger
import io.torbetia.scribeupsdk.data.logger.JsonLogger
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.databinding.FragmentMerchantLoginBinding
import io.torbetia.scribeupsdk.di.kodein
import io.torbetia.scribeupsdk.di.viewModelWithSavedStateHandle
import io.torbetia.scribeupsdk.jsonStringFromInterceptorBlocks
import io.torbetia.scribeupsdk.jsonToMap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.kodein.di.DIAware
import org.kodein.di.LazyDI

/**
 * Shows the merchant's login page, reads the values its interceptors report, and once the
 * merchant's logged-in checks hold hands the login to the view model.
 */
class MerchantLoginFragment : Fragment(), DIAware, InterceptorDelegate {

    override val di: LazyDI by lazy { kodein }

    private val viewModel: MerchantLoginViewModel by viewModelWithSavedStateHandle()

    private var _binding: FragmentMerchantLoginBinding? = null
    private val binding get() = _binding!!

    private val data get() = viewModel.data
    private val interceptedValues = ConcurrentHashMap<String, String>()
    private var loginHandled = false

    companion object {
        private const val ARG_DATA = "arg_data"
        private const val RESULT_KEY = "merchant_login_result"
        private const val HTML_FILE = "merchant_page.html"

        fun newInstance(data: MerchantLoginData): MerchantLoginFragment =
            MerchantLoginFragment().apply { arguments = bundleOf(ARG_DATA to data) }

        /**
         * Wraps fetch and XMLHttpRequest: a response to a request that an interceptor names gives
         * {key: value}, reported through a torbetia:// frame. Also removes and disables elements.
         */
        private const val SCRIPT = """(function(rules, removed, disabled) {
  removed.forEach(function(s) { document.querySelectorAll(s).forEach(function(e) { e.remove(); }); });
  disabled.forEach(function(s) { document.querySelectorAll(s).forEach(function(e) {
    e.style.pointerEvents = 'none'; e.removeAttribute('href'); e.setAttribute('disabled', 'disabled'); }); });
  if (window.__torbetiaIntercepting) return;
  window.__torbetiaIntercepting = true;
  function report(values) {
    var f = document.createElement('iframe');
    f.style.display = 'none';
    f.src = '__SCHEME__://intercept?data=' + encodeURIComponent(JSON.stringify(values));
    document.documentElement.appendChild(f);
    setTimeout(function() { f.remove(); }, 1000);
  }
  function check(url, method, text) {
    rules.forEach(function(r) {
      if (!r.key) return;
      if (!((r.url && url.indexOf(r.url) >= 0) || (r.urlRegex && new RegExp(r.urlRegex).test(url)))) return;
      if (r.method && r.method.toUpperCase() !== String(method || 'GET').toUpperCase()) return;
      var value = null;
      try { value = JSON.parse(text)[r.key]; if (r.subKey && value != null) value = value[r.subKey]; } catch (e) {}
      if (value == null && r.pattern) { var m = new RegExp(r.pattern).exec(text); if (m) value = m[1]; }
      if (value != null) { var o = {}; o[r.key] = value; report(o); }
    });
  }
  var originalFetch = window.fetch;
  if (originalFetch) window.fetch = function(input, init) {
    var url = typeof input === 'string' ? input : String(input && input.url);
    var method = (init && init.method) || (input && input.method);
    return originalFetch.apply(this, arguments).then(function(res) {
      res.clone().text().then(function(t) { check(url, method, t); });
      return res;
    });
  };
  var open = XMLHttpRequest.prototype.open, send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.open = function(method, url) {
    this.__torbetia = [method, String(url)];
    return open.apply(this, arguments);
  };
  XMLHttpRequest.prototype.send = function() {
    var x = this;
    x.addEventListener('load', function() { try { check(x.__torbetia[1], x.__torbetia[0], x.responseText); } catch (e) {} });
    return send.apply(this, arguments);
  };
})(__RULES__, __REMOVED__, __DISABLED__);"""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMerchantLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives both loggers their cache directory, so their timers and uploads have a file.
        JsonLogger.getInstance().flushNow(requireContext())
        InterceptLogger.getInstance().flushNow(requireContext())

        binding.titleTextView.text = Uri.parse(data.merchantUrl).host
        binding.refreshButton.setOnClickListener { binding.webView.reload() }
        binding.closeButton.setOnClickListener { forceClose() }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = forceClose()
        })

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        if (data.userAgent != "DefaultUserAgent") binding.webView.settings.userAgentString = data.userAgent
        binding.webView.webViewClient = LoginWebViewClient()
        binding.webView.loadUrl(data.merchantUrl)

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                when (state) {
                    UiState.Finished -> finishWith(null)
                    is UiState.FinishedWithError -> finishWith(state.error)
                    UiState.Idle -> Unit
                }
            }
        }
    }

    private fun forceClose() = finishWith(SubscriptionManagerError(9999, "ForceClose"))

    /** MerchantLoginActivity finishes with the fragment result and its optional error. */
    private fun finishWith(error: SubscriptionManagerError?) =
        parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf("error" to error))

    private inner class LoginWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            binding.loaderView.visibility = View.VISIBLE
            binding.loaderView.startAnimating()
            JsonLogger.getInstance().log("Page started: $url")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            binding.loaderView.stopAnimating()
            binding.loaderView.visibility = View.GONE
            JsonLogger.getInstance().log("Page finished: $url")
            binding.webView.evaluateJavascript(interceptorScript(), null)
            checkLoggedIn(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url ?: return false
            if (uri.scheme != SdkConstants.overrideScheme) return false
            val values = uri.getQueryParameter("data")?.jsonToMap().orEmpty()
            values.forEach { (key, value) ->
                interceptedValues[key] = value
                InterceptLogger.getInstance().record(mapOf(key to value))
            }
            checkLoggedIn(binding.webView.url)
            return true
        }
    }

    private fun interceptorScript(): String = SCRIPT
        .replace("__SCHEME__", SdkConstants.overrideScheme)
        .replace("__RULES__", jsonStringFromInterceptorBlocks(data.interceptors + data.interceptorBlocks.orEmpty()))
        .replace("__REMOVED__", JSONArray(data.sdkRemoveElements.orEmpty()).toString())
        .replace("__DISABLED__", JSONArray(data.sdkDisableLinks.orEmpty()).toString())

    /**
     * Every logged-in check must hold; with none, the first intercepted value counts.
     */
    private fun checkLoggedIn(url: String?) {
        if (loginHandled) return
        val checks = data.sdkLoggedInChecks.orEmpty()
        val loggedIn = if (checks.isEmpty()) interceptedValues.isNotEmpty() else checks.all { check ->
            when (check.type) {
                "cookie" -> {
                    val cookies = url?.let { parseCookies(CookieManager.getInstance().getCookie(it)) }.orEmpty()
                    check.cookies.orEmpty().all { p -> cookies.containsKey(p.name) && (p.value == null || cookies[p.name] == p.value) }
                }
                "url" -> url != null && check.pattern != null && Regex(check.pattern).containsMatchIn(url)
                else -> interceptedValues[check.key]?.let { check.value == null || it.removeSurrounding("\"") == check.value } == true
            }
        }
        if (!loggedIn) return
        loginHandled = true
        val cookies = mutableListOf<Map<String, Any>>()
        val cookieStrings = mutableListOf<String>()
        (data.cookieCollectUrls ?: listOfNotNull(url)).forEach { cookieUrl ->
            val cookieString = CookieManager.getInstance().getCookie(cookieUrl) ?: return@forEach
            cookieStrings += cookieString
            parseCookies(cookieString).forEach { (name, value) ->
                cookies += mapOf("name" to name, "value" to value, "domain" to (Uri.parse(cookieUrl).host ?: ""))
            }
        }
        handleTentativeLoginSuccess(interceptedValues, data.authCheck, cookies, cookieStrings.joinToString("; "))
    }

    private fun parseCookies(cookieString: String?): Map<String, String> =
        cookieString.orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to it.substringAfter("=", "") }

    override fun handleTentativeLoginSuccess(
        interceptedValues: ConcurrentHashMap<String, String>,
        authCheck: AuthCheckUi?,
        cookies: List<Map<String, Any>>,
        cookieString: String
    ) {
        JsonLogger.getInstance().log("Tentative login success")
        // The page's HTML is saved for the background upload once the page hands it over.
        val htmlFile = File(requireContext().cacheDir, HTML_FILE)
        binding.webView.evaluateJavascript("document.documentElement.outerHTML") { html ->
            runCatching { htmlFile.writeText(JSONArray("[$html]").getString(0)) }
        }
        viewModel.onTentativeLogin(HashMap(interceptedValues), cookies, htmlFile)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
