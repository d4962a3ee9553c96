/*
 * Starts MainActivity under Robolectric in several setups and checks which URL the WebView loads
 * and how it is configured. Phones and tablets differ by the sw600dp qualifier. A phone is locked
 * to portrait and opens a path below the app URL, while a tablet loads the app URL itself with no
 * fixed orientation. The user agent ends with the surface name. An offline start, or a main-frame
 * load error, switches to a bundled page that the client serves through shouldInterceptRequest.
 * Further tests check that WebView state is restored after recreation and that lifecycle calls are
 * forwarded.
 */
package com.welvelor.app

import android.content.pm.ActivityInfo
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import com.welvelor.app.ui.web.AppWebShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun phoneOnlineLoadsTheAppWithItsBridges() {
        val activity = startApp().get()
        val web = shadowOf(activity.webView)
        assertEquals("https://webapp.example/app/abrir", web.lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.userAgentString.endsWith("MYPE-OPS-Android surface/phone"))
        // assertNotNull reports the missing name when any of the three bridges is not registered.
        for (name in listOf("MypeShell", "MypeBackup", "MypeDb")) assertNotNull(name, web.getJavascriptInterface(name))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLoadsTheFullApp() {
        val activity = startApp().get()
        assertEquals("https://webapp.example/app", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.userAgentString.endsWith("surface/tablet"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun phoneOfflineLoadsTheBundledPageFromAssets() {
        val activity = startApp(online = false).get()
        val web = shadowOf(activity.webView)
        // Offline, the fallback URL is loaded instead of the start URL, and the client answers
        // that URL itself with HTML from the app's assets.
        assertEquals(AppWebShell.fallbackUrl(), web.lastLoadedUrl)
        val response = web.webViewClient.shouldInterceptRequest(activity.webView, request(AppWebShell.fallbackUrl()))!!
        assertEquals("text/html", response.mimeType)
        assertTrue(response.data.reader().readText().contains("Sin conexión"))
    }

    @Test
    fun failedMainFrameShowsTheBundledPageOnce() {
        val activity = startApp().get()
        val view = activity.webView
        val client = shadowOf(view).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on the fallback page itself does not reload it, so the last loaded URL stays
        // the start URL.
        client.onReceivedError(view, request(AppWebShell.fallbackUrl()), error)
        assertEquals(AppWebShell.startUrl(true), shadowOf(view).lastLoadedUrl)
        // Errors for requests that are not for the main frame, such as images, are ignored.
        client.onReceivedError(view, request("https://webapp.example/x.png", mainFrame = false), error)
        assertEquals(AppWebShell.startUrl(true), shadowOf(view).lastLoadedUrl)
        // Only a main-frame error on a real page swaps in the fallback.
        client.onReceivedError(view, request(AppWebShell.startUrl(true)), error)
        assertEquals(AppWebShell.fallbackUrl(), shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun recreatedActivityRestoresTheWebViewState() {
        val controller = startApp()
        // The pushed history entry acts as a page the user opened; recreation must save and
        // restore the WebView state so this URL comes back instead of a fresh load of the start
        // URL.
        shadowOf(controller.get().webView).pushEntryToHistory("https://webapp.example/app/ventas")
        controller.recreate()
        assertEquals("https://webapp.example/app/ventas", controller.get().webView.url)
    }

    @Test
    fun lifecyclePassesToTheWebView() {
        val controller = startApp()
        val web = shadowOf(controller.get().webView)
        // Pause and resume are forwarded to the WebView; destroy is reached only after pause and
        // stop, as in the real lifecycle.
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
