/*
 * Hosts the app's web interface in one full-screen WebView and connects it to native Android
 * features. onCreate styles the system bars, lets AppWebShell attach its clients and the Google
 * sign-in hook, registers the database and backup JavaScript bridges, and installs a back handler
 * that asks the page first. It then loads the start URL or restores saved state. Page requests
 * come back through the chrome client (camera permission, image picker, popup windows) and through
 * fileHandler (open, download or share base64 payloads). Google sign-in tries Credential Manager
 * twice and then falls back to the web login URL stored by the picker hook, with the WebView
 * following the activity's pause, resume, save and destroy calls.
 */
package com.welvelor.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.welvelor.app.data.MypeBackupManager
import com.welvelor.app.data.MypeDatabaseHelper
import com.welvelor.app.data.MypeDbBridge
import com.welvelor.app.device.AppSurface
import com.welvelor.app.ui.web.AppWebShell
import com.welvelor.app.ui.web.GoogleNavGate
import com.welvelor.app.ui.web.NativeFileHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any callback below can read it; reading it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    /**
     * Carries the WebView's file chooser callback from onShowFileChooser to the pickImages result.
     * At most one is held, and it is nulled after delivery so it is never answered twice.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Shared with AppWebShell. This activity only calls resetForRetry when a native attempt ends,
     * is cancelled or has no fallback, and calls allowWebFallback just before loading the web
     * login.
     */
    private val googleNav = GoogleNavGate()
    /**
     * Written by the googlePicker hook before startGoogleAccounts runs. When it is null,
     * loadGoogleInWebView only resets the gate and loads nothing.
     */
    private var googleFallbackUrl: String? = null
    /**
     * The page's camera request, parked while the runtime permission dialog is showing; askCamera
     * answers it and clears it.
     */
    private var pendingCameraRequest: PermissionRequest? = null

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val pickImages = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray())
        // Cleared so a later onShowFileChooser does not answer a callback that already received
        // its value.
        fileCallback = null
    }

    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val req = pendingCameraRequest ?: return@registerForActivityResult
        pendingCameraRequest = null
        // On grant, every resource the page asked for is passed back; onPermissionRequest only
        // gets this far when that list includes video capture.
        if (granted) req.grant(req.resources) else req.deny()
    }

    /**
     * Handler passed to AppWebShell.attach. Each method decodes and writes on Dispatchers.IO, then
     * switches to Main only to start a chooser or show a Toast. Any exception during decoding or
     * I/O ends in a short error Toast.
     */
    private val fileHandler = object : NativeFileHandler {
        override fun openFile(base64Data: String, mimeType: String, fileName: String) {
            // Runs in lifecycleScope, so the job is cancelled if the activity is destroyed before
            // the work finishes.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Extraer solo los datos en base64
                    val cleanBase64 = if (base64Data.contains(",")) {
                        // A data URL such as "data:application/pdf;base64,AAAA" keeps only the
                        // text after the first comma, "AAAA". Input with no comma is decoded as it
                        // is.
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    // Invalid base64 makes decode throw IllegalArgumentException, which the outer
                    // catch turns into the error Toast.
                    val bytes = Base64.decode(cleanBase64.trim(), Base64.DEFAULT)
                    // Limpiar nombre de archivo de caracteres inválidos
                    val safeFileName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    // Crear archivo temporal en la carpeta cache
                    val docsDir = File(this@MainActivity.cacheDir, "docs")
                    docsDir.mkdirs()
                    // The file goes into cache/docs under the cleaned name, so a later file with
                    // the same name, from here or from shareFile, overwrites it.
                    val file = File(docsDir, safeFileName)
                    file.writeBytes(bytes)
                    // Obtener URI compartible de FileProvider
                    val uri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${this@MainActivity.packageName}.fileprovider",
                        file
                    )
                    // Configurar Intent de visualización con permisos de lectura y escritura sobre la URI
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, mimeType)
                        // Putting the URI in ClipData lets the grant flags travel with the intent
                        // when it is forwarded, for example through the chooser.
                        clipData = ClipData.newRawUri("", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        // NEW_TASK lets the viewer start in its own task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // Conceder explícitamente los permisos de URI a las apps que pueden abrir el Intent
                    val resInfoList = this@MainActivity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        this@MainActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    // The chooser is started and the Toast is shown on the main thread.
                    withContext(Dispatchers.Main) {
                        try {
                            val chooser = Intent.createChooser(intent, "Abrir documento")
                            chooser.clipData = ClipData.newRawUri("", uri)
                            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@MainActivity.startActivity(chooser)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(this@MainActivity, "No hay una aplicación instalada para abrir este archivo ($fileName)", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Error al abrir archivo: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Saves the decoded bytes in the shared Downloads collection, using a different storage
        // path on Android Q and later than on older versions.
        override fun downloadFile(base64Data: String, mimeType: String, fileName: String) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val cleanBase64 = if (base64Data.contains(",")) {
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    val bytes = Base64.decode(cleanBase64.trim(), Base64.DEFAULT)
                    val safeFileName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    
                    // On Android Q (API 29) and later, the file is created through MediaStore
                    // instead of a direct file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val resolver = this@MainActivity.contentResolver
                        val contentValues = android.content.ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, safeFileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                            // IS_PENDING set to 1 keeps the new entry hidden from other apps while
                            // the bytes are written; the update below sets it to 0 to publish the
                            // entry.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        // When insert returns null, the write and publish steps are skipped.
                        val fileUri = resolver.insert(collection, contentValues)
                        if (fileUri != null) {
                            // openOutputStream may return null, in which case nothing is written;
                            // use closes the stream even if write throws.
                            resolver.openOutputStream(fileUri)?.use { output ->
                                output.write(bytes)
                            }
                            // The values are cleared so the update changes only IS_PENDING and
                            // does not rewrite the name and type.
                            contentValues.clear()
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                            resolver.update(fileUri, contentValues, null, null)
                        }
                    } else {
                        // Before Q, the bytes are written straight into the public Downloads
                        // folder, and an existing file with the same cleaned name is overwritten.
                        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        downloadsDir.mkdirs()
                        val destFile = File(downloadsDir, safeFileName)
                        destFile.writeBytes(bytes)
                        // Scanning registers the file with the media database so file apps can
                        // list it; no completion callback is needed.
                        MediaScannerConnection.scanFile(this@MainActivity, arrayOf(destFile.absolutePath), arrayOf(mimeType), null)
                    }
                    
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Descargado en Descargas: $safeFileName", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Error al descargar: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Follows the same decode and cache/docs copy as openFile, but sends an ACTION_SEND intent
        // and grants read access only.
        override fun shareFile(base64Data: String, mimeType: String, fileName: String) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val cleanBase64 = if (base64Data.contains(",")) {
                        base64Data.substringAfter(",")
                    } else {
                        base64Data
                    }
                    val bytes = Base64.decode(cleanBase64.trim(), Base64.DEFAULT)
                    val safeFileName = fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    val docsDir = File(this@MainActivity.cacheDir, "docs")
                    docsDir.mkdirs()
                    val file = File(docsDir, safeFileName)
                    file.writeBytes(bytes)
                    
                    val uri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${this@MainActivity.packageName}.fileprovider",
                        file
                    )
                    
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        // Receivers read the file from EXTRA_STREAM; the ClipData copy carries the
                        // read grant through the chooser.
                        putExtra(Intent.EXTRA_STREAM, uri)
                        clipData = ClipData.newRawUri("", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val resInfoList = this@MainActivity.packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        this@MainActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    
                    // No catch block here. An exception from starting the chooser is rethrown by
                    // withContext and reaches the outer catch, which shows the sharing error
                    // Toast.
                    withContext(Dispatchers.Main) {
                        val chooser = Intent.createChooser(shareIntent, "Compartir documento")
                        chooser.clipData = ClipData.newRawUri("", uri)
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this@MainActivity.startActivity(chooser)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "Error al compartir: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Barras del sistema blancas con iconos oscuros
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // White bars are only the starting look; applyChromeTheme replaces them when the page
        // reports its theme through onTheme.
        window.statusBarColor = android.graphics.Color.parseColor("#FFFFFF")
        window.navigationBarColor = android.graphics.Color.parseColor("#FFFFFF")
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        if (BuildConfig.DEBUG) {
            // Remote inspection of WebView content is switched on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // The phone flag locks phones to portrait, is passed to AppWebShell, and decides whether a
        // missing network switches the first load to the offline URL.
        val phone = AppSurface.isPhone(resources)
        if (phone) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        webView = WebView(this)
        // googlePicker stores the fallback URL before starting the native flow, because
        // loadGoogleInWebView reads it when both credential attempts fail.
        AppWebShell.attach(
            webView,
            phone = phone,
            chrome = chromeClient(),
            googlePicker = { webClientId, fallbackUrl ->
                googleFallbackUrl = fallbackUrl
                startGoogleAccounts(webClientId)
                true
            },
            googleNav = googleNav,
            onTheme = { dark -> runOnUiThread { applyChromeTheme(dark) } },
            fileHandler = fileHandler,
        )

        // Inicializar base de datos local SQLite y puente JavaScript
        val dbHelper = MypeDatabaseHelper(this)
        // Both interfaces are added before the loadUrl at the end of onCreate; objects added with
        // addJavascriptInterface only appear in pages loaded afterwards.
        webView.addJavascriptInterface(MypeDbBridge(dbHelper), "MypeDb")
        val backupManager = MypeBackupManager(this, dbHelper)
        // The backup manager uses the same helper instance as the database bridge.
        webView.addJavascriptInterface(backupManager, "MypeBackup")

        setContentView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        // Manejo del botón de retroceso del sistema
        var backPressedOnce = false
        // backPressedOnce is a local captured by this callback and the reset coroutine. It is true
        // only during the 2 seconds after an unhandled back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The script tries, in this order: the page's __handleAppBack hook, closing an
                // open sheet, closing a modal or dialog, clicking a visible back button, returning
                // to the previous tab in __tsunkiTabStack, and finally switching to the "inicio"
                // tab. It returns the string 'true' as soon as one step acts, and 'false'
                // otherwise or on any error.
                val script = """
                (function() {
                    try {
                        if (typeof window.__handleAppBack === 'function') {
                            try {
                                if (window.__handleAppBack()) return 'true';
                            } catch(e) {}
                        }

                        var openSheet = document.querySelector('.sheet.on, #more-sheet.on');
                        if (openSheet) {
                            var sheetBg = document.querySelector('.sheet-bg.on, .sheet-bg');
                            if (sheetBg) {
                                sheetBg.click();
                                return 'true';
                            }
                            openSheet.classList.remove('on');
                            var anyBg = document.querySelector('.sheet-bg');
                            if (anyBg) anyBg.classList.remove('on');
                            return 'true';
                        }

                        var modalBg = document.querySelector('.list-modal-bg.on, .modal-bg.on, .avatar-theme-modal, [role="dialog"]');
                        if (modalBg) {
                            var closeBtn = document.querySelector('[role="dialog"] button.x, .list-modal-bg.on, [aria-label="Cerrar"], button.x, .avatar-theme-done-btn');
                            if (closeBtn) {
                                closeBtn.click();
                                return 'true';
                            }
                            if (modalBg.remove) modalBg.remove();
                            else modalBg.style.display = 'none';
                            return 'true';
                        }

                        var backBtn = document.querySelector('button[aria-label="Volver"], button[aria-label="Atrás"], .back-btn, button.btn-back');
                        if (backBtn && backBtn.offsetParent !== null) {
                            backBtn.click();
                            return 'true';
                        }

                        window.__tsunkiTabStack = window.__tsunkiTabStack || [];
                        if (window.__tsunkiTabStack.length > 1) {
                            window.__tsunkiTabStack.pop();
                            var targetTab = window.__tsunkiTabStack[window.__tsunkiTabStack.length - 1] || 'inicio';
                            var buttons = Array.from(document.querySelectorAll('.cutout-nav-btn, .nav button, .phone-nav button'));
                            var foundBtn = buttons.find(function(b) {
                                var txt = (b.innerText || b.textContent || '').trim().toLowerCase();
                                if (targetTab === 'inicio' && txt.includes('inicio')) return true;
                                if (targetTab === 'taller' && txt.includes('taller')) return true;
                                if (targetTab === 'cobrar' && txt.includes('cobrar')) return true;
                                if (targetTab === 'inventario' && (txt.includes('repuesto') || txt.includes('inventario'))) return true;
                                if (targetTab === 'finanzas' && txt.includes('finanzas')) return true;
                                return false;
                            });
                            if (foundBtn) {
                                foundBtn.click();
                                return 'true';
                            }
                        }

                        var activeTab = document.querySelector('.cutout-nav-btn.active, .nav button.active, .phone-nav button.active');
                        if (activeTab) {
                            var activeTxt = (activeTab.innerText || activeTab.textContent || '').trim().toLowerCase();
                            if (!activeTxt.includes('inicio')) {
                                var homeBtn = Array.from(document.querySelectorAll('.cutout-nav-btn, .nav button, .phone-nav button')).find(function(b) {
                                    return (b.innerText || b.textContent || '').trim().toLowerCase().includes('inicio');
                                });
                                if (homeBtn) {
                                    homeBtn.click();
                                    return 'true';
                                }
                            }
                        }
                    } catch(err) {
                        return 'false';
                    }
                    return 'false';
                })()
                """.trimIndent()

                // evaluateJavascript delivers the value JSON-encoded, so the string 'true' arrives
                // as "\"true\""; the quotes are stripped before comparing. A null result counts as
                // not handled.
                webView.evaluateJavascript(script) { result ->
                    val isHandled = result?.replace("\"", "")?.trim() == "true"
                    if (!isHandled) {
                        // A second unhandled press while the flag is still set closes the
                        // activity.
                        if (backPressedOnce) {
                            finish()
                        } else {
                            backPressedOnce = true
                            Toast.makeText(this@MainActivity, "Presiona atrás de nuevo para salir", Toast.LENGTH_SHORT).show()
                            // Example: press at 0 s shows the Toast, press at 1.5 s finishes, but
                            // a press at 2.5 s only shows the Toast again. The reset runs on
                            // lifecycleScope, so it stops if the activity is destroyed.
                            lifecycleScope.launch {
                                delay(2000)
                                backPressedOnce = false
                            }
                        }
                    }
                }
            }
        })

        if (savedInstanceState == null) {
            // On a fresh launch, a phone with no usable network loads AppWebShell.fallbackUrl;
            // other devices always load startUrl.
            val startUrl = if (phone && !isNetworkAvailable()) {
                AppWebShell.fallbackUrl()
            } else {
                AppWebShell.startUrl(phone)
            }
            webView.loadUrl(startUrl)
        } else {
            // On recreation, the page history saved in onSaveInstanceState is restored instead of
            // loading a new URL.
            webView.restoreState(savedInstanceState)
        }
    }

    /**
     * Returns false when the service, the active network or its capabilities are missing. If any
     * call throws, for example a SecurityException, getOrElse returns true, so a failed check
     * counts as online. The early returns exit the function because the runCatching lambda is
     * inline.
     */
    private fun isNetworkAvailable(): Boolean {
        return runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Only the INTERNET capability is checked, so a network that advertises internet
            // access counts as available whether or not it actually reaches the internet.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrElse { true }
    }

    /**
     * Called on the UI thread through onTheme. A dark theme sets a dark bar color and light icons
     * (light appearance off); a light theme sets a light bar color with dark icons.
     */
    private fun applyChromeTheme(dark: Boolean) {
        val bg = android.graphics.Color.parseColor(if (dark) "#0B1A24" else "#F4F6F9")
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }

    /**
     * Ejecuta getCredential en una corrutina.
     * Intentamos Sign in with Google y, si no da resultado, Google ID sin filtro de cuentas;
     * si eso falla, se abre el login de Google en el WebView.
     */
    private fun startGoogleAccounts(webClientId: String) {
        // Runs on lifecycleScope's main dispatcher; getCredential suspends while the system
        // account UI is showing.
        lifecycleScope.launch {
            val credentialManager = CredentialManager.create(this@MainActivity)

            // Primero: Sign in with Google
            try {
                val existingRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(
                        GetSignInWithGoogleOption.Builder(webClientId).build(),
                    )
                    .build()
                // A true result means a token was sent to the page. A false result, meaning a
                // credential of another type, moves on to the second attempt, as does any
                // exception other than cancellation.
                if (takeGoogleIdToken(credentialManager, existingRequest)) return@launch
            } catch (cancel: GetCredentialCancellationException) {
                // When the user cancels, the flow stops with no second attempt and no web
                // fallback; the gate is reset so sign-in can start again.
                googleNav.resetForRetry()
                return@launch
            } catch (_: Exception) {
                // Seguir con el segundo intento
            }

            // Segundo: Google ID sin filtro de cuentas autorizadas
            try {
                // The second request lists every Google account on the device, not only previously
                // authorized ones, and never auto-selects.
                val createRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(
                        GetGoogleIdOption.Builder()
                            .setFilterByAuthorizedAccounts(false)
                            .setServerClientId(webClientId)
                            .setAutoSelectEnabled(false)
                            .build(),
                    )
                    .build()
                if (takeGoogleIdToken(credentialManager, createRequest)) return@launch
            } catch (cancel: GetCredentialCancellationException) {
                googleNav.resetForRetry()
                return@launch
            } catch (_: Exception) {
                // Any failure of the second attempt other than cancellation opens the web login.
                loadGoogleInWebView()
                return@launch
            }

            // Reached only when the second attempt returned a credential that was not a Google ID
            // token.
            loadGoogleInWebView()
        }
    }

    private suspend fun takeGoogleIdToken(
        credentialManager: CredentialManager,
        request: GetCredentialRequest,
    ): Boolean {
        // getCredential reports failure by throwing, and takeGoogleIdToken does not catch
        // anything, so the exception reaches the try blocks in startGoogleAccounts.
        val result = credentialManager.getCredential(this@MainActivity, request)
        val cred = result.credential
        if (cred is CustomCredential &&
            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // createFrom reads the token fields from the credential's data Bundle.
            val idToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
            injectGoogleIdToken(idToken)
            // The gate is reset after the token is handed to the page, so a later sign-in can
            // start again.
            googleNav.resetForRetry()
            return true
        }
        return false
    }

    private fun injectGoogleIdToken(idToken: String) {
        // quote wraps the token in double quotes and escapes it, so it can be embedded directly as
        // a JavaScript string literal; for example, abc becomes "abc".
        val quotedToken = JSONObject.quote(idToken)
        // The script POSTs to a relative path, which resolves against the current page's origin,
        // and sends cookies. On success it follows the server's redirect; otherwise it goes to
        // /login with the server's error or "google_failed". No result callback is needed.
        webView.evaluateJavascript(
            """
            fetch("/api/auth/google/id-token",{
              method:"POST",
              headers:{"Content-Type":"application/json"},
              credentials:"include",
              body:JSON.stringify({idToken:$quotedToken,next:"/app/abrir"})
            }).then(function(r){
              return r.json().then(function(d){ return {ok:r.ok,d:d}; });
            }).then(function(x){
              if(x.ok && x.d.redirect){ location.href = x.d.redirect; }
              else { location.href = "/login?error=" + encodeURIComponent(x.d.error || "google_failed"); }
            }).catch(function(){ location.href = "/login?error=google_failed"; });
            """.trimIndent(),
            null,
        )
    }

    private fun loadGoogleInWebView() {
        // With no stored URL, the gate is reset and nothing is loaded.
        val url = googleFallbackUrl ?: run {
            googleNav.resetForRetry()
            return
        }
        // allowWebFallback is called before loadUrl, so the gate's state is already updated when
        // this navigation begins.
        googleNav.allowWebFallback()
        webView.loadUrl(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // saveState writes the page history into the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState)
    }

    override fun onPause() {
        // The WebView is paused before the activity and resumed after it, mirroring the lifecycle
        // order.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy completes the activity teardown.
        webView.destroy()
        super.onDestroy()
    }

    private fun chromeClient(): WebChromeClient =
        object : WebChromeClient() {
            // Requests without video capture are denied. Camera requests are denied when their
            // origin host differs from AppWebShell.originHost, with case ignored. An empty allowed
            // host, or a request with no host, skips that check.
            override fun onPermissionRequest(request: PermissionRequest) {
                val wantsCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                if (!wantsCamera) {
                    request.deny()
                    return
                }
                val allowedHost = AppWebShell.originHost()
                val reqHost = request.origin.host
                if (allowedHost.isNotEmpty() && reqHost != null &&
                    !reqHost.equals(allowedHost, ignoreCase = true)
                ) {
                    request.deny()
                    return
                }
                when {
                    // If the camera permission is already held, every requested resource is
                    // granted at once; otherwise the request is parked and the system permission
                    // dialog is shown.
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED -> request.grant(request.resources)
                    else -> {
                        pendingCameraRequest = request
                        askCamera.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            // Always returns true, meaning this activity answers the callback itself.
            // fileChooserParams is ignored: the picker always asks for images and allows several.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Any earlier callback still waiting is answered with null first, so it is not
                // left without a value.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                pickImages.launch("image/*")
                return true
            }

            // Handles requests for a new window. The popup WebView is never added to the layout;
            // it only catches the new window's first navigation and hands the URL to an external
            // app.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Without a WebViewTransport in the message, false is returned and no window is
                // created.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val popup = WebView(this@MainActivity)
                popup.settings.javaScriptEnabled = true
                popup.webViewClient = object : android.webkit.WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val uri = request.url
                        // blob and data URLs opened in the popup are dropped. Any other URL is
                        // handed to an external app, and runCatching swallows the error when no
                        // app can handle it; the popup has then done its work and is released.
                        if (uri.scheme == "blob" || uri.scheme == "data") return true
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                        // destroy is posted to run after this callback returns, not while the
                        // popup is still inside its own navigation callback.
                        window.decorView.post { v.destroy() }
                        return true
                    }
                }
                // Setting the transport's WebView and sending the message completes window
                // creation; the new window's navigation then runs in the popup and reaches the
                // client above.
                transport.webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }
}
