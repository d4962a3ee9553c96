/*
 * Calls the MypeShell JavaScript interface the way page script would, taking the bridge object
 * from the activity's WebView and passing Base64 payloads to openFile, downloadFile and shareFile.
 * Those calls finish asynchronously. Each test therefore waits with idleUntil for a started
 * chooser activity or for a toast with a known prefix. It then checks the wrapped intent, the
 * FileProvider or MediaStore content, or the window bar colors that setDark sets. Every test gets
 * a fresh activity after FileProvider's cached roots are cleared.
 */
package com.welvelor.app

import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.welvelor.app.ui.web.MypeShellBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 7: the page's `MypeShell` bridge for theme and files. */
@RunWith(RobolectricTestRunner::class)
class FileBridgeTest {

    private val hola = "aG9sYQ==" // "hola"
    private val bad = "aG9sY" // one char past a full quantum: Base64.decode throws
    private lateinit var activity: MainActivity
    private lateinit var shell: MypeShellBridge

    @Before
    fun start() {
        // FileProvider keeps its roots in a static map, which outlives Robolectric's per-test folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        activity = startApp().get()
        // A missing MypeShell registration gives null, which fails this cast before any test body
        // runs.
        shell = shadowOf(activity.webView).getJavascriptInterface("MypeShell") as MypeShellBridge
    }

    private fun startedChooser(): Intent {
        // Waits until the bridge has started some activity, then takes it off the queue so later
        // peeks see only newer intents.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads through the content resolver, so the check proves that the URI resolves through its
     * provider rather than only that a file exists.
     */
    private fun readBack(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    private fun toastAfter(prefix: String) {
        // Matching on a prefix lets the check ignore anything the bridge appends after the fixed
        // text.
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }
    }

    @Test
    fun openFileShowsAViewerChooserOfTheCachedCopy() {
        // The space in the name must come out as an underscore in the cached file's name, as the
        // URI below shows.
        shell.openFile(hola, "text/plain", "nota final.txt")
        val chooser = startedChooser()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Abrir documento", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the real ACTION_VIEW intent, which must carry the read grant so that
        // the viewer app can open the provider URI.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.welvelor.app.fileprovider/docs/nota_final.txt", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("hola", readBack(view.data!!))
    }

    @Test
    fun openFileErrorsGiveTheirToasts() {
        // A payload that is not valid Base64 must end in the open-error toast, not in a started
        // activity.
        shell.openFile(bad, "text/plain", "a.txt")
        toastAfter("Error al abrir archivo")
        // With checkActivities(true), starting an activity that no app handles throws, and the
        // second call turns that into its no-app toast.
        shadowOf(activity.application).checkActivities(true)
        shell.openFile(hola, "application/x-nada", "a.nada")
        toastAfter("No hay una aplicación instalada para abrir este archivo (a.nada)")
    }

    @Test
    fun downloadFileWritesIntoDownloads() {
        // The bridge takes a data URL prefix as well as bare Base64, and it stores the name as
        // informe_1.txt.
        shell.downloadFile("data:text/plain;base64,$hola", "text/plain", "informe 1.txt")
        toastAfter("Descargado en Descargas: informe_1.txt")
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING)
        // Finds the row by display name in the Downloads collection of the primary external
        // volume.
        activity.contentResolver.query(collection, columns, "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("informe_1.txt"), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("text/plain", it.getString(1))
            // IS_PENDING of 0 means the write was finished and the entry was published.
            assertEquals(0, it.getInt(2))
            assertEquals("hola", readBack(ContentUris.withAppendedId(collection, it.getLong(0))))
        }

        // The same bad payload fails through the download path with that path's own toast.
        shell.downloadFile(bad, "text/plain", "b.txt")
        toastAfter("Error al descargar")
    }

    @Test
    fun shareFileSendsTheStream() {
        shell.shareFile(hola, "text/plain", "a.txt")
        val chooser = startedChooser()
        assertEquals("Compartir documento", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // A shared file travels in EXTRA_STREAM, not in the intent's data, so it is read from
        // there.
        assertEquals("hola", readBack(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        shell.shareFile(bad, "text/plain", "b.txt")
        toastAfter("Error al compartir")
    }

    @Test
    fun setDarkFollowsThePageTheme() {
        // Dark mode expects dark bars with the light-appearance flags off, and light mode the
        // reverse; the light branch checks only the status bar's color.
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        shell.setDark(true)
        assertEquals(Color.parseColor("#0B1A24"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#0B1A24"), activity.window.navigationBarColor)
        assertFalse(controller.isAppearanceLightStatusBars)
        assertFalse(controller.isAppearanceLightNavigationBars)
        shell.setDark(false)
        assertEquals(Color.parseColor("#F4F6F9"), activity.window.statusBarColor)
        assertTrue(controller.isAppearanceLightStatusBars)
        assertTrue(controller.isAppearanceLightNavigationBars)
    }
}
