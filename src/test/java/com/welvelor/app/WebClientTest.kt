/*
 * Tests what the WebView's client, chrome client and download listener do for the page. They check
 * which links stay in the WebView and which start a VIEW intent, and how a download reaches
 * DownloadManager with the cookie and user agent. They also check how camera requests are
 * answered, how the image chooser and popups behave, and how back presses consult the page. A
 * Google sign-in URL becomes a credential request, whose answer each test sets through
 * ShadowCredentialManager's static fields. After reset, that answer returns to the default, and a
 * later sign-in falls back to loading the web page.
 */
package com.welvelor.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.welvelor.app.ui.web.AppWebShell
import com.welvelor.stubs.ShadowCredentialManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 3 and 8 to 13: what the WebView's clients and listeners do for the page. */
@RunWith(RobolectricTestRunner::class)
class WebClientTest {

    private lateinit var activity: MainActivity
    private lateinit var view: WebView

    @Before
    fun start() {
        activity = startApp().get()
        view = activity.webView
    }

    private val client get() = shadowOf(view).webViewClient
    private val chrome get() = shadowOf(view).webChromeClient

    /**
     * Returns whether the client took over the link, and asserts that it did so exactly when it
     * started an activity, which must be a VIEW of that same URL.
     */
    private fun opensExternally(url: String): Boolean {
        val routed = client.shouldOverrideUrlLoading(view, request(url))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(url, routed, started != null)
        if (started != null) assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started.action to started.data)
        return routed
    }

    @Test
    fun linksStayInTheAppOrOpenAnotherApp() {
        // The app's own host, the listed Google URL and blob URLs stay in the WebView; mail,
        // phone, app schemes and foreign hosts open elsewhere.
        for (url in listOf("https://webapp.example/app/caja", "https://www.google.com/maps", "blob:https://webapp.example/1")) {
            assertFalse(url, opensExternally(url))
        }
        for (url in listOf("mailto:hola@webapp.example", "tel:+51999", "whatsapp://send?text=hola", "https://otro.example/")) {
            assertTrue(url, opensExternally(url))
        }
        // onPageFinished injects a navigation-watcher script, recognised here by its install flag
        // name.
        client.onPageFinished(view, "https://webapp.example/app")
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("__tsunkiNavWatcherInstalled"))
    }

    @Test
    fun downloadLinkGoesToTheDownloadManager() {
        val url = "https://webapp.example/files/boleta.pdf"
        CookieManager.getInstance().setCookie(url, "sid=42")
        val listener = shadowOf(view).downloadListener
        // The ftp URL is rejected, so only the second call enqueues a request.
        listener.onDownloadStart("ftp://webapp.example/x.pdf", "UA", "", "application/pdf", 1)
        // The title and file name come from the Content-Disposition header, the User-Agent from
        // the listener's argument, and the cookie set above must be copied into the request
        // headers.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"boleta.pdf\"", "application/pdf", 1)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("boleta.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/boleta.pdf"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertTrue(headers["Cookie"]!!.contains("sid=42"))
    }

    /**
     * Records grant or deny instead of acting on them, so each test can see how the chrome client
     * answered.
     */
    private class FakePermission(origin: String, vararg wanted: String) : PermissionRequest() {
        private val from = Uri.parse(origin)
        private val res = arrayOf(*wanted)
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = from
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraRequestsAreDeniedGrantedOrAsked() {
        val app = shadowOf(activity.application)
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audioOnly = FakePermission("https://webapp.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val otherHost = FakePermission("https://otro.example/", video)
        // A request without video capture, or one from a foreign origin, is denied at once.
        chrome.onPermissionRequest(audioOnly)
        chrome.onPermissionRequest(otherHost)
        assertTrue(audioOnly.denied && otherHost.denied)

        // Once the camera permission is granted, the video resource is granted without asking the
        // user.
        app.grantPermissions(Manifest.permission.CAMERA)
        val allowed = FakePermission("https://webapp.example/", video)
        chrome.onPermissionRequest(allowed)
        assertArrayEquals(arrayOf(video), allowed.granted)

        app.denyPermissions(Manifest.permission.CAMERA)
        // With the camera denied, the client asks the system, and the waiting web request is
        // granted or denied once the answer arrives through onRequestPermissionsResult.
        for (answer in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            val asked = FakePermission("https://webapp.example/", video)
            chrome.onPermissionRequest(asked)
            val ask = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(answer))
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, asked.granted != null)
            assertEquals(answer == PackageManager.PERMISSION_DENIED, asked.denied)
        }
    }

    @Test
    fun chosenImagesReachThePage() {
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        // Opening a second chooser while one is pending sends null to the first callback, which
        // cancels it, so answers holds that single null.
        assertTrue(chrome.onShowFileChooser(view, callback, null))
        assertTrue(chrome.onShowFileChooser(view, callback, null))
        assertEquals(listOf<Array<Uri>?>(null), answers)

        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        val images = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Several picked images come back as ClipData, and both URIs must reach the page in their
        // order.
        val result = Intent().apply {
            clipData = ClipData.newRawUri("", images[0]).apply { addItem(ClipData.Item(images[1])) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result)
        assertEquals(images, answers.last()!!.toList())
    }

    @Test
    fun popupNavigationOpensAnotherApp() {
        // Without a result message there is no transport to fill, so no window is created.
        assertFalse(chrome.onCreateWindow(view, false, true, null))
        val transport = view.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(chrome.onCreateWindow(view, false, true, message))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        // In the popup, blob URLs are consumed without starting anything, while other URLs open in
        // another app.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("blob:https://webapp.example/9")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://pagos.example/checkout")))
        assertEquals(Uri.parse("https://pagos.example/checkout"), shadowOf(activity).nextStartedActivity.data)
    }

    private fun pressBack(pageAnswer: String) {
        // Each press evaluates the page's back handler, and its callback then gets the page's
        // answer as a JSON value string.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("__handleAppBack"))
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    @Test
    fun backAsksThePageThenExitsOnASecondPress() {
        // A quoted true means the page handled the press, so no toast appears; a quoted false
        // shows the toast and opens the window for exiting.
        pressBack("\"true\"")
        assertNull(ShadowToast.getLatestToast())
        pressBack("\"false\"")
        assertEquals("Presiona atrás de nuevo para salir", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Null counts as the page not handling the press. After this 2.1-second wait the first
        // window has lapsed, so null opens a new one and the next false press exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        pressBack("null")
        assertFalse(activity.isFinishing)
        pressBack("\"false\"")
        assertTrue(activity.isFinishing)
    }

    private val googleUrl = "https://accounts.google.com/o/oauth2/v2/auth?client_id=web-123&scope=openid"

    /**
     * True while the client takes the sign-in URL over for a credential request, false once it
     * lets the WebView load that URL.
     */
    private fun signIn() = client.shouldOverrideUrlLoading(view, request(googleUrl))

    /** The web fallback ends the flow: Google's page loads in the WebView, and stays there. */
    private fun fallsBackToTheWeb() {
        // Waits until the credential attempt has failed and the same sign-in URL was loaded; from
        // then on the client leaves that URL to the WebView.
        idleUntil { shadowOf(view).lastLoadedUrl == googleUrl }
        assertFalse(signIn())
    }

    @Test
    fun googleSignInWithNoAccountFallsBackToTheWebAndDropsRepeats() {
        assertTrue(signIn())
        // This URL arrives while the first request is still pending, so it is consumed without
        // starting another request.
        assertTrue(client.shouldOverrideUrlLoading(view, request("$googleUrl&again=1")))
        fallsBackToTheWeb()
    }

    @Test
    fun googleIdTokenIsPostedByThePage() {
        ShadowCredentialManager.credential = Credential(
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
            GoogleIdTokenCredential.Builder().setId("ana@example.com").setIdToken("token-1").build().data,
        )
        // The returned ID token is passed to page script that posts it with fetch; no URL is
        // loaded.
        assertTrue(signIn())
        idleUntil { shadowOf(view).lastEvaluatedJavascript.contains("idToken:\"token-1\"") }
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("fetch(\"/api/auth/google/id-token\""))
        // After reset the default no-credential answer applies again, so the next attempt falls
        // back to the web page.
        ShadowCredentialManager.reset()
        assertTrue(signIn())
        fallsBackToTheWeb()
    }

    @Test
    fun cancelledGoogleSignInLoadsNothingAndResets() {
        // A user cancel loads nothing, so the WebView stays on the start URL, and the next attempt
        // starts a new request instead of being dropped.
        ShadowCredentialManager.errorType = GetCredentialException.TYPE_USER_CANCELED
        assertTrue(signIn())
        // One idle pass is enough, because the credential answer is posted to the main looper's
        // next turn.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppWebShell.startUrl(true), shadowOf(view).lastLoadedUrl)
        ShadowCredentialManager.reset()
        assertTrue(signIn())
        fallsBackToTheWeb()
    }
}
