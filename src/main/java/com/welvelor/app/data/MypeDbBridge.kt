/*
 * Bridges a WebView's JavaScript to a local SQLite database: each public method is exposed to
 * JavaScript, takes and returns JSON text, and catches its own failures instead of throwing. Every
 * method reaches the database through getDb, so they all share the one writable connection kept by
 * the helper. The generic query and execute methods run caller-supplied SQL with JSON-array
 * parameters decoded by parseArgs. The other methods work on fixed tables in a sales cycle:
 * insertSaleTransaction stores a sale with sync_status 0, getPendingSales reads those sales back
 * oldest first, and markSalesSynced moves them to 1 so they are not returned again. Catalog rows
 * are bulk-loaded separately, and sync bookmarks live in a key-value table.
 */
package com.welvelor.app.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Puente de persistencia nativa (SQLite) para Mype360 con arquitectura primero-local.
 * Expone operaciones de consulta y escritura aisladas del ciclo de vida del WebView:
 * el catálogo, las ventas pendientes y el estado de sincronización persisten offline.
 */
class MypeDbBridge(private val dbHelper: MypeDatabaseHelper) {

    /**
     * SQLiteOpenHelper opens the database on first use and hands back the same instance
     * afterwards, so calling this on every operation does not reopen it.
     */
    private fun getDb(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    /**
     * Ejecuta una consulta SQL SELECT y devuelve un array de objetos JSON con los resultados.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun query(sql: String, paramsJson: String?): String {
        // Rows are collected in order as one JSON object each, keyed by column name; a query that
        // matches nothing yields an empty array.
        val resultArray = JSONArray()
        var cursor: Cursor? = null
        try {
            // Parameters are bound as strings, so a numeric argument such as 5 arrives as "5" and
            // relies on SQLite's type affinity to compare correctly.
            val args = parseArgs(paramsJson)
            cursor = getDb().rawQuery(sql, args)
            val columns = cursor.columnNames

            while (cursor.moveToNext()) {
                val row = JSONObject()
                for (i in columns.indices) {
                    val colName = columns[i]
                    // Each cell is mapped by its runtime SQLite type rather than a declared
                    // schema, so the same column can come back as a number in one row and null in
                    // another.
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> row.put(colName, JSONObject.NULL)
                        Cursor.FIELD_TYPE_INTEGER -> row.put(colName, cursor.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> row.put(colName, cursor.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> row.put(colName, cursor.getString(i))
                        Cursor.FIELD_TYPE_BLOB -> row.put(colName, cursor.getString(i)) // Fallback
                    }
                }
                resultArray.put(row)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando query: $sql", e)
            // On failure the result is a JSON object with an "error" key instead of an array, so
            // callers tell success from failure by the shape of the result.
            return JSONObject().put("error", e.localizedMessage ?: "Error en consulta SQL").toString()
        } finally {
            cursor?.close()
        }
        return resultArray.toString()
    }

    /**
     * Ejecuta sentencias DDL/DML simples (INSERT, UPDATE, DELETE, PRAGMA, etc.).
     * Devuelve un booleano.
     */
    @JavascriptInterface
    fun execute(sql: String, paramsJson: String?): Boolean {
        // Returns true only when the statement runs without an exception; it does not report how
        // many rows were changed.
        return try {
            val args = parseArgs(paramsJson)
            // When paramsJson is null, blank, empty or unparseable, the statement runs with no
            // bind arguments at all.
            if (args != null && args.isNotEmpty()) {
                getDb().execSQL(sql, args)
            } else {
                getDb().execSQL(sql)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando execute: $sql", e)
            false
        }
    }

    /**
     * Inserta o reemplaza una venta local completa en la base de datos SQLite de manera transaccional.
     * Registra la cabecera en 'local_sales', las líneas en 'local_sale_items' y descuenta el stock
     * en la tabla 'local_catalog' automáticamente. Todo ocurre con aislamiento de Transacción SQLite.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun insertSaleTransaction(saleJson: String): String {
        val result = JSONObject()
        val db = getDb()
        // Everything up to setTransactionSuccessful is one transaction: any exception, such as a
        // line without productId, makes endTransaction roll back the header, the lines and every
        // stock change together.
        db.beginTransaction()
        try {
            val sale = JSONObject(saleJson)
            // A missing, null or blank id, for example "" or "  ", gets a fresh random UUID, so
            // such a sale is always inserted as new and never replaces an earlier one.
            val saleId = if (sale.has("id") && !sale.isNull("id") && sale.getString("id").isNotBlank()) {
                sale.getString("id")
            } else {
                UUID.randomUUID().toString()
            }
            val seriesNumber = sale.optString("seriesNumber", "M001-000000")
            val totalCents = sale.optLong("totalCents", 0L)
            val paymentMethod = sale.optString("paymentMethod", "CASH")
            val customerId = if (sale.has("customerId") && !sale.isNull("customerId")) sale.getString("customerId") else null
            val customerDoc = if (sale.has("customerDoc") && !sale.isNull("customerDoc")) sale.getString("customerDoc") else null
            // createdAt defaults to the current time, and the value actually stored is echoed back
            // in the result so the caller learns it.
            val createdAt = sale.optLong("createdAt", System.currentTimeMillis())

            val saleValues = ContentValues().apply {
                put("id", saleId)
                put("series_number", seriesNumber)
                put("total_cents", totalCents)
                put("payment_method", paymentMethod)
                put("customer_id", customerId)
                put("customer_doc", customerDoc)
                put("created_at", createdAt)
                put("sync_status", 0) // Pending
                // The whole incoming JSON is kept verbatim; getPendingSales returns it parsed
                // under "payload".
                put("payload_json", saleJson)
            }
            // A sale sent again replaces the earlier one: its lines give their stock back first, and
            // the replaced header takes those lines with it through ON DELETE CASCADE.
            db.execSQL(
                "UPDATE local_catalog SET stock = stock + (SELECT SUM(quantity) FROM local_sale_items WHERE sale_id = ? AND product_id = local_catalog.id), updated_at = ? WHERE id IN (SELECT product_id FROM local_sale_items WHERE sale_id = ?)",
                arrayOf(saleId, System.currentTimeMillis(), saleId)
            )
            // With CONFLICT_REPLACE an existing row with the same id is deleted and the new header
            // inserted. The stock restore above must run first, while the old lines can still be
            // found by sale_id.
            db.insertWithOnConflict("local_sales", null, saleValues, SQLiteDatabase.CONFLICT_REPLACE)

            val items = sale.optJSONArray("lines") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val itemId = if (item.has("id") && !item.isNull("id")) item.getString("id") else UUID.randomUUID().toString()
                val productId = item.getString("productId")
                val name = item.optString("name", "Producto")
                val quantity = item.optDouble("quantity", 1.0)
                val unitPriceCents = item.optLong("unitPriceCents", 0L)
                // When totalCents is absent the line total is price times quantity truncated
                // toward zero, e.g. 333 cents times 1.5 gives 499.5 and stores 499.
                val totalLineCents = item.optLong("totalCents", (unitPriceCents * quantity).toLong())

                val itemValues = ContentValues().apply {
                    put("id", itemId)
                    put("sale_id", saleId)
                    put("product_id", productId)
                    put("name", name)
                    put("quantity", quantity)
                    put("unit_price_cents", unitPriceCents)
                    put("total_cents", totalLineCents)
                }
                db.insert("local_sale_items", null, itemValues)

                // Actualizar stock local en local_catalog de manera automática y transaccional
                db.execSQL(
                    "UPDATE local_catalog SET stock = stock - ?, updated_at = ? WHERE id = ?",
                    arrayOf(quantity, System.currentTimeMillis(), productId)
                )
            }

            // Only reached after all lines are written; without this call endTransaction would
            // discard the whole sale.
            db.setTransactionSuccessful()
            result.put("ok", true)
            result.put("saleId", saleId)
            result.put("createdAt", createdAt)
        } catch (e: Exception) {
            Log.e(TAG, "Fallo en insertSaleTransaction", e)
            result.put("ok", false)
            result.put("error", e.localizedMessage ?: "Error al registrar venta local")
        } finally {
            db.endTransaction()
        }
        return result.toString()
    }

    /**
     * Hace un upsert masivo del catálogo: los registros con un ID ya existente se reemplazan.
     */
    @JavascriptInterface
    fun batchUpsertCatalog(itemsJson: String): Boolean {
        // The whole batch is one transaction, so a single malformed item, such as one lacking
        // "id", leaves the catalog unchanged and returns false.
        val db = getDb()
        db.beginTransaction()
        return try {
            val items = JSONArray(itemsJson)
            for (i in 0 until items.length()) {
                val obj = items.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", obj.getString("id"))
                    put("barcode", if (obj.has("barcode") && !obj.isNull("barcode")) obj.getString("barcode") else null)
                    put("name", obj.optString("name", ""))
                    // Each field accepts the camelCase key first and then the snake_case one, e.g.
                    // {"priceCents":700,"price_cents":500} stores 700 and {"price_cents":500}
                    // stores 500.
                    put("price_cents", obj.optLong("priceCents", obj.optLong("price_cents", 0L)))
                    put("cost_cents", obj.optLong("costCents", obj.optLong("cost_cents", 0L)))
                    put("stock", obj.optDouble("stock", obj.optDouble("stockQty", 0.0)))
                    put("tax_category", obj.optString("taxCategory", obj.optString("tax_category", "GRAVADO")))
                    put("kind", obj.optString("kind", "PRODUCT"))
                    put("updated_at", obj.optLong("updatedAt", obj.optLong("updated_at", System.currentTimeMillis())))
                }
                // A row whose id already exists is replaced as a whole, including its stock, by
                // the values in this batch.
                db.insertWithOnConflict("local_catalog", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error en batchUpsertCatalog", e)
            false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Obtiene hasta 50 ventas pendientes de sincronización (sync_status = 0), de la más antigua
     * a la más reciente, con sus respectivas líneas detalladas.
     */
    @JavascriptInterface
    fun getPendingSales(): String {
        val salesArray = JSONArray()
        var cursor: Cursor? = null
        try {
            // Oldest sales come first and at most 50 are returned per call, so a larger backlog
            // needs repeated calls, each one after markSalesSynced has cleared the previous batch.
            cursor = getDb().rawQuery(
                "SELECT id, series_number, total_cents, payment_method, customer_id, customer_doc, created_at, payload_json FROM local_sales WHERE sync_status = 0 ORDER BY created_at ASC LIMIT 50", null
            )
            while (cursor.moveToNext()) {
                val sale = JSONObject()
                val saleId = cursor.getString(0)
                sale.put("id", saleId)
                sale.put("seriesNumber", cursor.getString(1))
                sale.put("totalCents", cursor.getLong(2))
                sale.put("paymentMethod", cursor.getString(3))
                // A NULL customer column yields a null string, and putting null into a JSONObject
                // removes the key, so such sales lack customerId or customerDoc entirely.
                sale.put("customerId", cursor.getString(4))
                sale.put("customerDoc", cursor.getString(5))
                sale.put("createdAt", cursor.getLong(6))

                val payloadJson = cursor.getString(7)
                if (!payloadJson.isNullOrBlank()) {
                    sale.put("payload", JSONObject(payloadJson))
                }

                // Lines are fetched with a separate query per sale while the outer cursor is still
                // open; the inner finally closes each line cursor even if reading a line fails.
                val lineCursor = getDb().rawQuery(
                    "SELECT id, product_id, name, quantity, unit_price_cents, total_cents FROM local_sale_items WHERE sale_id = ?",
                    arrayOf(saleId)
                )
                val linesArray = JSONArray()
                try {
                    while (lineCursor.moveToNext()) {
                        val line = JSONObject().apply {
                            put("id", lineCursor.getString(0))
                            put("productId", lineCursor.getString(1))
                            put("name", lineCursor.getString(2))
                            put("quantity", lineCursor.getDouble(3))
                            put("unitPriceCents", lineCursor.getLong(4))
                            put("totalCents", lineCursor.getLong(5))
                        }
                        linesArray.put(line)
                    }
                } finally {
                    lineCursor.close()
                }
                sale.put("lines", linesArray)
                salesArray.put(sale)
            }
        } catch (e: Exception) {
            // On error the sales gathered before the failure are still returned, so an exception
            // can yield a partial list rather than an error value.
            Log.e(TAG, "Error en getPendingSales", e)
        } finally {
            cursor?.close()
        }
        return salesArray.toString()
    }

    /**
     * Marca una lista de IDs de ventas locales como sincronizadas con sync_status = 1.
     */
    @JavascriptInterface
    fun markSalesSynced(syncedIdsJson: String): Boolean {
        // All ids are updated in one transaction: either every listed sale is marked synced or, on
        // any failure, none is.
        val db = getDb()
        db.beginTransaction()
        return try {
            val ids = JSONArray(syncedIdsJson)
            for (i in 0 until ids.length()) {
                val id = ids.getString(i)
                // Setting sync_status to 1 takes the sale out of getPendingSales, and sync_error
                // is cleared at the same time; an id that matches no row changes nothing and is
                // not an error.
                db.execSQL(
                    "UPDATE local_sales SET sync_status = 1, sync_error = NULL WHERE id = ?",
                    arrayOf(id)
                )
            }
            db.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error en markSalesSynced", e)
            false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Obtiene el valor almacenado en la tabla local_sync_meta para una llave determinada.
     */
    @JavascriptInterface
    fun getSyncMeta(key: String): String? {
        // When no row matches or the query fails, this initial value is returned unchanged; a
        // stored NULL value yields null.
        var value: String? = ""
        var cursor: Cursor? = null
        try {
            cursor = getDb().rawQuery("SELECT value FROM local_sync_meta WHERE key = ?", arrayOf(key))
            if (cursor.moveToFirst()) {
                value = cursor.getString(0)
            }
        } catch (e: Exception) {
            // ignore
        } finally {
            cursor?.close()
        }
        return value
    }

    /**
     * Guarda o actualiza un valor en la tabla local_sync_meta.
     */
    @JavascriptInterface
    fun setSyncMeta(key: String, value: String): Boolean {
        return try {
            val values = ContentValues().apply {
                put("key", key)
                put("value", value)
                put("updated_at", System.currentTimeMillis())
            }
            // insertWithOnConflict returns the new row id or -1 on failure, so success is read as
            // a positive id; a row that conflicts on a unique constraint is replaced.
            val id = getDb().insertWithOnConflict("local_sync_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            id > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error en setSyncMeta", e)
            false
        }
    }

    private fun parseArgs(paramsJson: String?): Array<String>? {
        // Returning null rather than an empty array lets execute fall back to running the
        // statement without arguments.
        if (paramsJson.isNullOrBlank()) return null
        return try {
            val arr = JSONArray(paramsJson)
            // Each element is converted with getString, so numbers and booleans become their text
            // form, e.g. [5, true] gives ["5", "true"].
            Array(arr.length()) { i -> arr.getString(i) }
        } catch (e: Exception) {
            // Invalid JSON is not reported; the statement then runs with no arguments, as if none
            // had been given.
            null
        }
    }

    companion object {
        private const val TAG = "MypeDbBridge"
    }
}
