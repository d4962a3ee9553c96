/*
 * Native handler for the bridge's file calls; each call gets base64 data, a MIME type and a file
 * name.
 */
package com.welvelor.app.ui.web

interface NativeFileHandler {
    fun openFile(base64Data: String, mimeType: String, fileName: String)
    fun downloadFile(base64Data: String, mimeType: String, fileName: String)
    fun shareFile(base64Data: String, mimeType: String, fileName: String)
}
