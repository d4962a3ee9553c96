/*
 * Copies the app's SQLite database into GZIP-compressed files in a "backups" folder under the
 * app's private files directory, lists those files, and restores one over the live database.
 * Results come back as JSON strings or a Boolean, so a WebView page can call the three methods
 * marked for JavaScript. Creating a backup first checkpoints the WAL so the main file holds all
 * committed data, then keeps only the three newest backups. Restoring closes the helper, unpacks
 * the backup beside the database, moves it over the live file and deletes the -wal and -shm files.
 * Every method finds backups by the ".db.gz" suffix and orders them by modification time.
 */
package com.welvelor.app.data

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class MypeBackupManager(
    private val context: Context,
    private val dbHelper: MypeDatabaseHelper
) {

    companion object {
        private const val TAG = "MypeBackupManager"
    }

    /**
     * Recomputed on each access, and mkdirs runs every time, so the folder is recreated if it was
     * removed between calls; a failed mkdirs is not checked.
     */
    private val backupsDir: File
        get() = File(context.filesDir, "backups").apply { mkdirs() }

    /**
     * Crea una copia de seguridad de la BD SQLite local comprimida con GZIP.
     */
    @JavascriptInterface
    fun createLocalBackup(): String {
        val result = JSONObject()
        try {
            val db = dbHelper.writableDatabase
            // Forzar escritura de los archivos WAL retrasados al archivo principal
            val cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)
            // rawQuery only runs the statement when rows are read, so stepping to the first row is
            // what makes the checkpoint happen.
            cursor.moveToFirst()
            cursor.close()

            val dbPath = context.getDatabasePath(MypeDatabaseHelper.DATABASE_NAME)
            if (!dbPath.exists()) {
                result.put("ok", false)
                result.put("error", "El archivo de base de datos no existe.")
                return result.toString()
            }

            // Timestamps have one-second resolution, so two backups in the same second get the
            // same name and the later one overwrites the earlier.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val backupFileName = "backup_mype_${timeStamp}.db.gz"
            val backupFile = File(backupsDir, backupFileName)

            // The GZIP stream is closed by the inner use block before the length is read below, so
            // the reported size includes the gzip trailer.
            FileInputStream(dbPath).use { `in` ->
                GZIPOutputStream(FileOutputStream(backupFile)).use { out ->
                    `in`.copyTo(out)
                }
            }

            // Si hay más de 3 respaldos, limpiar los antiguos
            cleanOldBackups(3)

            result.put("ok", true)
            result.put("fileName", backupFileName)
            result.put("filePath", backupFile.absolutePath)
            result.put("sizeBytes", backupFile.length())
            // This is the time of reporting, taken separately from the timestamp in the file name.
            result.put("timestamp", System.currentTimeMillis())
            Log.i(TAG, "Respaldo creado con éxito: $backupFileName (${backupFile.length()} bytes)")
        } catch (e: Exception) {
            Log.e(TAG, "Error al crear respaldo", e)
            result.put("ok", false)
            result.put("error", e.localizedMessage ?: "Error desconocido al respaldar")
        }
        return result.toString()
    }

    /**
     * Lista los respaldos disponibles ordenados por fecha descendente.
     */
    @JavascriptInterface
    fun listBackups(): String {
        val list = JSONArray()
        try {
            // listFiles returns null when the folder cannot be read, which yields an empty JSON
            // array rather than an error.
            val files = backupsDir.listFiles { _, name -> name.endsWith(".db.gz") }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()

            for (file in files) {
                val node = JSONObject().apply {
                    put("fileName", file.name)
                    put("filePath", file.absolutePath)
                    put("sizeBytes", file.length())
                    put("modifiedAt", file.lastModified())
                }
                list.put(node)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error listando respaldos", e)
        }
        return list.toString()
    }

    /**
     * Restaura la base de datos desde un archivo de respaldo comprimido.
     */
    @JavascriptInterface
    fun restoreBackup(fileName: String): Boolean {
        return try {
            val dir = backupsDir
            val backupFile = File(dir, fileName)
            // Solo se aceptan archivos ubicados directamente en la carpeta de respaldos
            if (backupFile.canonicalFile.parentFile != dir.canonicalFile) return false
            if (!backupFile.exists()) return false

            val dbPath = context.getDatabasePath(MypeDatabaseHelper.DATABASE_NAME)
            
            // Cerrar la base de datos antes de sobrescribir el archivo físico
            dbHelper.close()

            // The backup is unpacked beside the database first, so a broken backup leaves the live
            // file untouched; only a complete copy replaces it.
            val restored = File(dbPath.path + ".restore")
            GZIPInputStream(FileInputStream(backupFile)).use { `in` ->
                FileOutputStream(restored).use { out ->
                    `in`.copyTo(out)
                }
            }
            // With REPLACE_EXISTING the move overwrites the live file. If unpacking throws, this
            // line never runs and the method returns false.
            Files.move(restored.toPath(), dbPath.toPath(), StandardCopyOption.REPLACE_EXISTING)

            // Eliminar archivos residuales WAL
            val wal = File(dbPath.path + "-wal")
            val shm = File(dbPath.path + "-shm")
            // Leftover -wal and -shm files belong to the replaced database and would otherwise be
            // applied to the restored file on the next open.
            if (wal.exists()) wal.delete()
            if (shm.exists()) shm.delete()

            Log.i(TAG, "Base de datos restaurada desde $fileName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Fallo restaurando respaldo", e)
            false
        }
    }

    /**
     * The list is sorted newest first, and everything from index keepLast onward is deleted. For
     * example, with 5 files and keepLast 3, indices 3 and 4 go. Errors are only logged, so
     * createLocalBackup still reports success.
     */
    private fun cleanOldBackups(keepLast: Int) {
        try {
            val files = backupsDir.listFiles { _, name -> name.endsWith(".db.gz") }
                ?.sortedByDescending { it.lastModified() }
            if (files != null && files.size > keepLast) {
                for (i in keepLast until files.size) {
                    files[i].delete()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron limpiar respaldos antiguos", e)
        }
    }
}
