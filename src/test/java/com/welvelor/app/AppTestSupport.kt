/*
 * Shared helpers for the Robolectric tests. startApp runs MainActivity through Android's full
 * setup, and in the online case it first gives the active network the internet capability. webView
 * takes the first child of the activity's content view. idleUntil pumps the main looper so that
 * background work posting back to it can finish. request builds a bare GET request for calling
 * WebViewClient callbacks by hand.
 */
package com.welvelor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity the way Android does, with the network online or not. */
fun startApp(online: Boolean = true): ActivityController<MainActivity> {
    // Only the online case registers capabilities; the offline case leaves the connectivity shadow
    // as Robolectric sets it up.
    if (online) {
        val cm = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * Takes the WebView to be the first child of the content view; the cast throws if any other view
 * comes first.
 */
val MainActivity.webView: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Runs the main looper until [done] holds; IO work posts back to it. */
fun idleUntil(done: () -> Boolean) {
    // At most 300 rounds of about 10 ms each, so roughly three seconds, before the test fails with
    // the latest toast text as a hint to the cause.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("condition not met; last toast: " + ShadowToast.getTextOfLatestToast())
}

fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
