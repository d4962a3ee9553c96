/*
 * Controls what the app's WebView loads. Requests under /assets/ are answered from APK assets, and
 * a failed main-frame load falls back to the bundled page. Navigations are split between the
 * WebView, external apps and the native Google account picker. Sign-in handling shares a
 * GoogleNavGate with AppWebShell.attach: inFlight stays set after a picker opens until the gate is
 * reset, and allowWebGoogle is cleared once a non-Google page finishes. Every finished page also
 * gets a script that records nav tab taps.
 */
package com.welvelor.app.ui.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

internal class AppWebViewClient(
    private val context: Context,
    private val allowedHost: String,
    private val googlePicker: GoogleAccountPicker?,
    private val googleNav: GoogleNavGate,
    private val assetLoader: WebViewAssetLoader? = null,
) : WebViewClient() {

    /**
     * Matches on path alone, so an /assets/ request to any host that names an existing APK asset
     * is served here. A missing asset makes open throw, and the method then returns null.
     */
    private fun handleLocalAsset(url: Uri): WebResourceResponse? {
        val path = url.path ?: return null
        if (!path.startsWith("/assets/")) return null

        val relativePath = path.removePrefix("/assets/").trimStart(*charArrayOf())
        if (relativePath.isEmpty()) return null

        return try {
            val assetManager = context.assets
            val inputStream = assetManager.open(relativePath)

            val mimeType = when {
                relativePath.endsWith(".html", ignoreCase = true) -> "text/html"
                relativePath.endsWith(".css", ignoreCase = true) -> "text/css"
                relativePath.endsWith("", ignoreCase = true) -> "application/javascript"
                relativePath.endsWith(".json", ignoreCase = true) -> "application/json"
                relativePath.endsWith(".png", ignoreCase = true) -> "image/png"
                relativePath.endsWith(".jpg", ignoreCase = true) || relativePath.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
                relativePath.endsWith(".svg", ignoreCase = true) -> "image/svg+xml"
                relativePath.endsWith("", ignoreCase = true) -> ""
                relativePath.endsWith(".woff2", ignoreCase = true) -> "font/woff2"
                relativePath.endsWith(".woff", ignoreCase = true) -> "font/woff"
                relativePath.endsWith("", ignoreCase = true) -> ""
                else -> "application/octet-stream"
            }

            // Responses are marked uncacheable and readable from any origin.
            val headers = mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Cache-Control" to "no-cache, no-store, must-revalidate"
            )

            WebResourceResponse(
                mimeType,
                if (mimeType.startsWith("text/") || mimeType == "application/javascript" || mimeType == "application/json") "UTF-8" else null,
                200,
                "",
                headers,
                inputStream
            )
        } catch (e: Exception) {
            null
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // The hand-written handler runs first. The asset loader is asked only when that returns
        // null, and its answer is used only if it has a body.
        handleLocalAsset(request.url)?.let { return it }
        assetLoader?.shouldInterceptRequest(request.url)?.let { response ->
            if (response.data != null) {
                return response
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    // A failed main-frame load falls back to the bundled copy, unless that copy itself failed.
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        val rescue = AppWebShell.fallbackUrl()
        // Comparing against the fallback URL stops a failing bundled page from reloading itself in
        // a loop.
        if (request.url.toString() == rescue) return
        view.loadUrl(rescue)
    }

    private fun hostAllowed(host: String): Boolean {
        // In-app navigation is limited to the app host and the Google sign-in hosts.
        if (allowedHost.isNotEmpty() && host.equals(allowedHost, ignoreCase = true)) return true
        val h = host.lowercase()
        // The leading dot in the suffix checks matters: "mail.google.com" is allowed, but
        // "notgoogle.com" is not.
        return h == "accounts.google.com" || h.endsWith(".google.com") || h.endsWith(".googleusercontent.com")
    }

    // Hands a Google sign-in navigation (accounts.google.com with a client_id) to the native account picker.
    private fun tryOpenGooglePicker(view: WebView, uri: Uri): Boolean {
        val picker = googlePicker ?: return false
        // After allowWebFallback, sign-in links load as ordinary web pages until a non-Google page
        // finishes.
        if (googleNav.allowWebGoogle) return false
        val host = uri.host ?: return false
        if (!host.equals("accounts.google.com", ignoreCase = true)) return false
        val clientId = uri.getQueryParameter("client_id").orEmpty()
        if (clientId.isEmpty()) return false
        // Stop the WebView's own navigation before opening the native picker.
        view.stopLoading()
        if (googleNav.inFlight) return true // A picker is already open.
        googleNav.inFlight = true
        // inFlight is not cleared here, whatever open returns; only resetForRetry or
        // allowWebFallback clear it.
        return picker.open(clientId, uri.toString())
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val uri = Uri.parse(url)
        // The same check runs when a page starts, so a sign-in URL that reaches loading still goes
        // to the picker. When the picker takes it, the base callback is skipped.
        if (tryOpenGooglePicker(view, uri)) return
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        val host = Uri.parse(url).host.orEmpty().lowercase()
        // Unlike hostAllowed, this check does not exempt googleusercontent.com, so finishing on
        // such a page also clears allowWebGoogle.
        if (host != "accounts.google.com" && !host.endsWith(".google.com")) {
            googleNav.allowWebGoogle = false
        }
        // Records nav tab taps in window.__tsunkiTabStack; installed once per page.
        val navInitScript = """
(function() {
    if (window.__tsunkiNavWatcherInstalled) return;
    window.__tsunkiNavWatcherInstalled = true;
    window.__tsunkiTabStack = window.__tsunkiTabStack || ['inicio'];

    document.addEventListener('click', function(e) {
        var btn = e.target.closest('.cutout-nav-btn, .nav button, .phone-nav button');
        if (!btn) return;
        var text = (btn.innerText || btn.textContent || '').trim().toLowerCase();
        var tab = text.includes('inicio') ? 'inicio' :
                  text.includes('taller') ? 'taller' :
                  text.includes('cobrar') ? 'cobrar' :
                  (text.includes('repuesto') || text.includes('inventario')) ? 'inventario' :
                  text.includes('finanzas') ? 'finanzas' : '';
        if (tab) {
            var last = window.__tsunkiTabStack[window.__tsunkiTabStack.length - 1];
            if (last !== tab) {
                window.__tsunkiTabStack.push(tab);
            }
        }
    }, true);
})();""".trimIndent()
        
        // Runs on every finished load, and the window flag keeps one listener per document. Taps
        // on Inicio, Taller, Taller, Cobrar leave ['inicio','taller','cobrar'], because a repeat
        // of the last tab is not pushed.
        view.evaluateJavascript(navInitScript, null)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // A URL without a scheme is swallowed: returning true means the WebView does not load it.
        val scheme = uri.scheme ?: return true
        when (scheme) {
            // blob: and data: stay inside the WebView.
            "blob", "data" -> return false
            // mailto:, tel: and whatsapp: links open in their apps.
            "mailto", "tel", "whatsapp" -> {
                // If no app handles the link, startActivity throws; runCatching drops the error
                // and the link is still consumed.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                return true
            }
        }
        // Any other non-web scheme, such as intent:, is blocked without further action.
        if (scheme != "http" && scheme != "https") return true
        // Google sign-in navigations go to the native picker.
        if (tryOpenGooglePicker(view, uri)) return true
        val host = uri.host ?: return true
        // Returning false lets the WebView load an allowed host itself.
        return if (hostAllowed(host)) false
        else {
            // Other hosts open in an external app.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            true
        }
    }
}
