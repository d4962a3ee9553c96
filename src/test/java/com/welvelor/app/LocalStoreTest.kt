/*
 * Calls the MypeDb and MypeBackup JavaScript interfaces directly, as the page would, against the
 * SQLite store behind MainActivity. Each test starts from a two-product catalog upserted through
 * batchUpsertCatalog. query returns rows as a JSON array string, and insertSaleTransaction returns
 * a JSON object with ok and saleId. The tests cover stock deduction and rollback in sale
 * transactions, a resent sale replacing the old one, bad SQL reports, cascading deletes and sync
 * metadata. They also cover backup rotation, the check on backup file names, and restore.
 */
package com.welvelor.app

import com.welvelor.app.data.MypeBackupManager
import com.welvelor.app.data.MypeDbBridge
import java.io.File
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 14 and 15: the page reaches the local store and the backups through MainActivity's WebView. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {

    private lateinit var activity: MainActivity
    private lateinit var db: MypeDbBridge
    private lateinit var backup: MypeBackupManager

    @Before
    fun start() {
        activity = startApp().get()
        val web = shadowOf(activity.webView)
        db = web.getJavascriptInterface("MypeDb") as MypeDbBridge
        backup = web.getJavascriptInterface("MypeBackup") as MypeBackupManager
        // p1 uses priceCents and stock while p2 uses price_cents and stockQty, so both spellings
        // must land in the same columns; the later check that p2's price_cents is 900 depends on
        // this.
        assertTrue(db.batchUpsertCatalog("""[
            {"id":"p1","name":"Aceite","priceCents":1500,"stock":10},
            {"id":"p2","name":"Filtro","price_cents":900,"stockQty":4}]"""))
    }

    /**
     * params is a JSON array string of bind values, or null for none.
     */
    private fun rows(sql: String, params: String? = null) = JSONArray(db.query(sql, params))

    /**
     * The total is fixed at 3900 whatever lines are passed; only the stored payload echoes it
     * back.
     */
    private fun sell(id: String, lines: String) = JSONObject(db.insertSaleTransaction(
        """{"id":"$id","totalCents":3900,"paymentMethod":"CASH","lines":$lines}"""))

    @Test
    fun saleIsOneTransactionThatTakesStockDownAndSyncs() {
        val result = sell("s1", """[{"productId":"p1","quantity":2,"unitPriceCents":1500},
            {"productId":"p2","quantity":1,"unitPriceCents":900}]""")
        assertTrue(result.getBoolean("ok"))
        assertEquals("s1", result.getString("saleId"))
        // p1 starts at 10 and sells 2, leaving 8; p2 starts at 4 and sells 1, leaving 3. Ordering
        // by id puts p1 first.
        val stock = rows("SELECT id, stock, price_cents FROM local_catalog ORDER BY id")
        assertEquals(8.0, stock.getJSONObject(0).getDouble("stock"), 0.0)
        assertEquals(3.0, stock.getJSONObject(1).getDouble("stock"), 0.0)
        assertEquals(900, stock.getJSONObject(1).getInt("price_cents"))

        // Each pending sale carries its lines together with the original JSON payload.
        val pending = JSONArray(db.getPendingSales())
        assertEquals(1, pending.length())
        assertEquals(2, pending.getJSONObject(0).getJSONArray("lines").length())
        assertEquals(3900, pending.getJSONObject(0).getJSONObject("payload").getInt("totalCents"))
        assertTrue(db.markSalesSynced("""["s1"]"""))
        assertEquals(0, JSONArray(db.getPendingSales()).length())

        // A line without a product fails the whole sale: no header, no lines, no stock taken.
        assertFalse(sell("s2", """[{"productId":"p1","quantity":1},{"quantity":1}]""").getBoolean("ok"))
        // Checking both the header table and p1's stock proves the rollback: p1 would have dropped
        // to 7 if the first line had been applied.
        assertEquals(0, rows("SELECT id FROM local_sales WHERE id = ?", """["s2"]""").length())
        assertEquals(8.0, rows("SELECT stock FROM local_catalog WHERE id = 'p1'").getJSONObject(0).getDouble("stock"), 0.0)
    }

    @Test
    fun resentSaleReplacesTheOldOneAndNullCustomerStaysNull() {
        val lines = """[{"id":"l1","productId":"p1","quantity":2,"unitPriceCents":1500}]"""
        // Sending the same sale id twice must not take stock twice. p1 stays at 10 minus 2, and
        // the fixed line id l1 leaves a single item row.
        assertTrue(sell("s1", lines).getBoolean("ok"))
        assertTrue(sell("s1", lines).getBoolean("ok"))
        assertEquals(8.0, rows("SELECT stock FROM local_catalog WHERE id = 'p1'").getJSONObject(0).getDouble("stock"), 0.0)
        assertEquals(1, rows("SELECT id FROM local_sale_items").length())

        // Explicit JSON nulls must reach the columns as SQL NULL; a stored string would not match
        // the IS NULL test below.
        assertTrue(JSONObject(db.insertSaleTransaction(
            """{"id":"s3","customerId":null,"customerDoc":null}""")).getBoolean("ok"))
        assertEquals(1, rows("SELECT id FROM local_sales WHERE id = 's3' AND customer_id IS NULL AND customer_doc IS NULL").length())
    }

    @Test
    fun queryAndExecuteReportBadSqlAndCascadeDeletes() {
        sell("s1", """[{"productId":"p1","quantity":1},{"productId":"p2","quantity":1}]""")
        // A bad query returns a JSON object with an error key instead of an array, and a bad
        // execute returns false.
        assertTrue(JSONObject(db.query("SELECT nope FROM nowhere", null)).has("error"))
        assertFalse(db.execute("DELETE FROM nowhere", null))
        // Deleting only the sale header must also remove its items, which shows a cascade from
        // local_sales to local_sale_items.
        assertTrue(db.execute("DELETE FROM local_sales WHERE id = ?", """["s1"]"""))
        assertEquals(0, rows("SELECT id FROM local_sale_items").length())
    }

    @Test
    fun syncMetaRoundTrips() {
        assertTrue(db.setSyncMeta("lastSync", "2026-12-17"))
        assertEquals("2026-12-17", db.getSyncMeta("lastSync"))
        // An unknown key reads back as an empty string, not null.
        assertEquals("", db.getSyncMeta("unknown"))
    }

    @Test
    fun backupsKeepTheNewestThreeAndRestore() {
        // The three older backups get early fixed modification times, so the new backup is the
        // newest. Afterwards only three files remain, and the 20200101 file is removed.
        val dir = File(activity.filesDir, "backups").apply { mkdirs() }
        for (i in 1..3) {
            File(dir, "backup_mype_2020010${i}_000000.db.gz").apply { writeText("old") }
                .setLastModified(1_600_000_000_000L + i)
        }
        val created = JSONObject(backup.createLocalBackup())
        assertTrue(created.getBoolean("ok"))
        val name = created.getString("fileName")
        // A SQLite database file begins with this 15-character format header, so the check shows
        // the gzip holds a real copy of the database.
        val header = GZIPInputStream(File(dir, name).inputStream()).use { it.readNBytes(15) }
        assertEquals("SQLite format 3", String(header))

        val listed = JSONArray(backup.listBackups())
        assertEquals(3, listed.length())
        assertEquals(name, listed.getJSONObject(0).getString("fileName"))
        // The list is newest first: the new backup at index 0, then 20200103, then 20200102.
        assertEquals("backup_mype_20200102_000000.db.gz", listed.getJSONObject(2).getString("fileName"))
        assertFalse(File(dir, "backup_mype_20200101_000000.db.gz").exists())

        // Emptying the catalog makes a successful restore visible as the two products coming back.
        assertTrue(db.execute("DELETE FROM local_catalog", null))
        File(dir, name).copyTo(File(activity.filesDir, "x"))
        // A name containing a parent-directory step is refused even though the file it points to
        // exists and holds a valid backup.
        assertFalse(backup.restoreBackup("../x"))
        assertFalse(backup.restoreBackup("backup_mype_missing.db.gz"))
        assertTrue(backup.restoreBackup(name))
        assertEquals(2, rows("SELECT id FROM local_catalog").length())

        // A cut-off backup fails to restore and leaves the live store as it was.
        assertTrue(db.setSyncMeta("lastSync", "2026-12-18"))
        // Keeps only the first half of the compressed bytes, so decompression reaches the end of
        // the data too early.
        File(dir, "backup_mype_cut.db.gz").writeBytes(File(dir, name).readBytes().let { it.copyOf(it.size / 2) })
        assertFalse(backup.restoreBackup("backup_mype_cut.db.gz"))
        // The sync value written after the backup survives, showing that the failed restore left
        // the live store untouched.
        assertEquals("2026-12-18", db.getSyncMeta("lastSync"))
    }
}
