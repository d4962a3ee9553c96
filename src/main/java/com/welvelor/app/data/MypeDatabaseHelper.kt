/*
 * Opens mype_local.db at schema version 1 through SQLiteOpenHelper. It sets up each connection for
 * write-ahead logging, NORMAL sync and foreign keys, and on first creation it builds the offline
 * schema. That schema holds a product catalog, sales with their line items, cash-shift movements
 * and a key-value table for sync metadata. Money is stored as INTEGER cents, stock and quantities
 * as REAL, and times as INTEGER. MypeBackupManager finds the database file by DATABASE_NAME and
 * closes this helper before overwriting that file.
 */
package com.welvelor.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class MypeDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Resolved with Context.getDatabasePath by the backup manager, so renaming this changes
         * which file backups copy and restore.
         */
        const val DATABASE_NAME = "mype_local.db"
        const val DATABASE_VERSION = 1
        private const val TAG = "MypeDatabaseHelper"
    }

    /**
     * onConfigure runs on every connection before onCreate or onUpgrade. Foreign key enforcement
     * is a per-connection setting in SQLite, and the ON DELETE CASCADE on local_sale_items relies
     * on it.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Configurar Write-Ahead Logging
        db.enableWriteAheadLogging()
        db.rawQuery("PRAGMA synchronous = NORMAL", null).close()
        db.rawQuery("PRAGMA foreign_keys = ON", null).close()
    }

    /**
     * Called only when the database file has no schema version yet. Each statement uses IF NOT
     * EXISTS, so tables or indexes that are already present are left as they are.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.i(TAG, "Creando esquema SQLite local para MYPE-OPS...")

        // Tabla Catálogo de Productos / Servicios
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_catalog (
                id TEXT PRIMARY KEY,
                barcode TEXT,
                name TEXT NOT NULL,
                price_cents INTEGER NOT NULL DEFAULT 0,
                cost_cents INTEGER NOT NULL DEFAULT 0,
                stock REAL NOT NULL DEFAULT 0,
                tax_category TEXT DEFAULT 'GRAVADO',
                kind TEXT DEFAULT 'PRODUCT',
                updated_at INTEGER NOT NULL DEFAULT 0
            );
        """.trimIndent())
        // These indexes cover lookups by scanned barcode and by product name; barcode is nullable
        // and not unique.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_barcode ON local_catalog(barcode);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_name ON local_catalog(name);")

        // Tabla Ventas Locales
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_sales (
                id TEXT PRIMARY KEY,
                series_number TEXT,
                total_cents INTEGER NOT NULL DEFAULT 0,
                payment_method TEXT NOT NULL DEFAULT 'CASH',
                customer_id TEXT,
                customer_doc TEXT,
                created_at INTEGER NOT NULL,
                sync_status INTEGER NOT NULL DEFAULT 0, -- 0: pendiente, 1: sincronizado, 2: error
                sync_error TEXT,
                payload_json TEXT
            );
        """.trimIndent())
        // Lets queries for rows in one sync state, such as pending sales with status 0, avoid a
        // full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_sync ON local_sales(sync_status);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_created ON local_sales(created_at);")

        // Tabla Items de Ventas Locales
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_sale_items (
                id TEXT PRIMARY KEY,
                sale_id TEXT NOT NULL,
                product_id TEXT NOT NULL,
                name TEXT NOT NULL,
                quantity REAL NOT NULL DEFAULT 1,
                unit_price_cents INTEGER NOT NULL DEFAULT 0,
                total_cents INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY (sale_id) REFERENCES local_sales(id) ON DELETE CASCADE
            );
        """.trimIndent())
        // Serves both loading a sale's items and the cascade delete, which looks up child rows by
        // sale_id.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sale_items_sale ON local_sale_items(sale_id);")

        // Tabla de Turnos de Caja Locales
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_cash_shifts (
                id TEXT PRIMARY KEY,
                type TEXT NOT NULL, -- OPEN, CLOSE, CASH_IN, CASH_OUT
                amount_cents INTEGER NOT NULL DEFAULT 0,
                occurred_at INTEGER NOT NULL,
                cashier_name TEXT,
                sync_status INTEGER NOT NULL DEFAULT 0
            );
        """.trimIndent())

        // Tabla de Marcadores/Metadatos de Sincronización
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_sync_meta (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            );
        """.trimIndent())

        Log.i(TAG, "Esquema SQLite local creado con éxito.")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
