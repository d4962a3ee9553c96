/*
 * Builds the app's start URLs and configures a WebView for them. It turns on scripts, storage and
 * popups, turns off zoom and scrollbars, and tags the user agent with phone or tablet. It adds the
 * MypeShell bridge only when a theme sink is given, and sets up cookies, including third-party
 * ones, plus an asset loader and an AppWebViewClient. The caller's GoogleNavGate instance goes to
 * the view client, and page-started downloads are handed to the system DownloadManager.
 */
package com.welvelor.app.ui.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader

/**
 * Configuración del WebView de la app: ajustes, UA con la superficie, puente `MypeShell`, cargador
 * de assets, cliente y descargas.
 */
object AppWebShell {

    private const val APP_ORIGIN = "https://webapp.example"

    fun startPath(phone: Boolean): String = if (phone) "/app/abrir" else "/app"
    fun startUrl(phone: Boolean): String = APP_ORIGIN.trimEnd(*charArrayOf()) + startPath(phone)
    /**
     * This path sits under /assets/, so the view client answers it from the APK file
     * dist/index.html instead of the network.
     */
    fun fallbackUrl(): String = APP_ORIGIN.trimEnd(*charArrayOf()) + "/assets/dist/index.html"

    /**
     * Only the host, here "webapp.example". It is empty if the origin has none, which keeps the
     * asset loader on its default domain and stops hostAllowed matching an app host.
     */
    fun originHost(): String = Uri.parse(APP_ORIGIN).host.orEmpty()

    /**
     * Appends a surface marker to the WebView's own agent, e.g. base plus " MYPE-OPS-Android
     * surface/tablet", so every page request carries the layout choice.
     */
    fun userAgent(base: String, phone: Boolean): String =
        "$base MYPE-OPS-Android surface/${if (phone) "phone" else "tablet"}"

    fun attach(
        view: WebView,
        phone: Boolean,
        chrome: WebChromeClient,
        googlePicker: GoogleAccountPicker? = null,
        googleNav: GoogleNavGate = GoogleNavGate(),
        onTheme: ThemeSink? = null,
        fileHandler: NativeFileHandler? = null,
    ) {
        val origin = APP_ORIGIN.trimEnd(*charArrayOf())
        view.settings.apply {
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // No wide viewport, no overview mode and no zoom.
            useWideViewPort = false
            loadWithOverviewMode = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // No overscroll effect and no scrollbars; autofill stays enabled.
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        // The current agent is read before it is replaced, so calling attach twice on one view
        // appends the marker twice.
        view.settings.userAgentString = userAgent(view.settings.userAgentString, phone)
        if (onTheme != null) {
            // Page bridge: theme changes and file hand-off.
            view.addJavascriptInterface(MypeShellBridge(onTheme, fileHandler), "MypeShell")
        }
        // Mixed content is relaxed only for a plain http origin.
        if (origin.startsWith("http://")) {
            view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(view, true)

        // Serve /assets/ from the APK; the domain is set to the app host unless it is a bare IP.
        val appHost = originHost()
        val assetBuilder = WebViewAssetLoader.Builder()
        if (appHost.isNotEmpty() && !Regex("^[0-9.]+$").matches(appHost)) {
            assetBuilder.setDomain(appHost)
        }
        val assetLoader = assetBuilder
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(view.context))
            .build()

        view.webChromeClient = chrome
        // The caller and the client share this gate instance, so sign-in flags set on either side
        // are seen by both.
        view.webViewClient = AppWebViewClient(view.context, appHost, googlePicker, googleNav, assetLoader)

        // Hand http(s) downloads to the system DownloadManager with the page's cookies and UA.
        view.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            runCatching {
                val uri = Uri.parse(url)
                // blob: and data: downloads return here without being enqueued.
                if (uri.scheme != "http" && uri.scheme != "https") return@runCatching
                val req = DownloadManager.Request(uri).apply {
                    val cookie = CookieManager.getInstance().getCookie(url)
                    // The request carries the same cookies the WebView holds for this URL.
                    if (!cookie.isNullOrEmpty()) addRequestHeader("Cookie", cookie)
                    addRequestHeader("User-Agent", userAgent)
                    val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                    setTitle(name)
                    setDescription("Descargando archivo...")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The name from guessFileName is used both as the notification title and as
                    // the file name in the public Downloads folder.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                }
                (view.context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)
                    ?.enqueue(req)
            }
            // Failures are ignored so the page keeps running.
        }
    }
}
