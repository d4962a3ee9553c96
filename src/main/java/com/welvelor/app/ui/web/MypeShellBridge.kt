package com.welvelor.app.ui.web

import android.webkit.JavascriptInterface

/**
 * Objeto `MypeShell` expuesto a la página: estado claro/oscuro y archivos en base64 que se abren,
 * descargan o comparten mediante el [NativeFileHandler], si hay uno.
 */
internal class MypeShellBridge(
    private val sink: ThemeSink,
    private val fileHandler: NativeFileHandler? = null,
) {
    @JavascriptInterface
    fun setDark(dark: Boolean) {
        sink.setDark(dark)
    }

    @JavascriptInterface
    fun openFile(base64Data: String, mimeType: String, fileName: String) {
        fileHandler?.openFile(base64Data, mimeType, fileName)
    }

    @JavascriptInterface
    fun downloadFile(base64Data: String, mimeType: String, fileName: String) {
        fileHandler?.downloadFile(base64Data, mimeType, fileName)
    }

    @JavascriptInterface
    fun shareFile(base64Data: String, mimeType: String, fileName: String) {
        fileHandler?.shareFile(base64Data, mimeType, fileName)
    }
}
