/*
 * Drives the Native_Db script interface as the page would. Item data goes in as JSON text and SQL
 * parameters as a JSON array. Results are checked against the table contents and the Rslt text it
 * returns.
 */
package prcj.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.AppTest

@Suppress("UNCHECKED_CAST")
class DbTest : AppTest() {
    val db get() = shadowOf(main.mWebView).getJavascriptInterface("Native_Db") as DbNative

    /**
     * Passes arguments as a JSON array's bytes: params("red", "a") gives ["red","a"].
     */
    fun params(vararg values: Any?) = Buff.stringify(values).toByteArray()
    fun parse(text: String) = Buff.parse(text.toByteArray()) as HashMap<String, Any?>

    @Test
    fun tablesAndItems() {
        db.createTable("t", arrayOf("tag"))
        db.add("t", "a", """{"n":1}""")
        // A null id gets a UUID, which is why the table later holds three items.
        db.add("t", null, """{"n":2}""")
        assertEquals("""{"n":1}""", db.get("t", "a"))
        db.execute("Update t Set tag = ? Where id = ?", params("red", "a"))
        // put on an existing id only updates data, so the tag set just above is still red at the
        // check below.
        db.put("t", "a", """{"n":3}""")
        db.put("t", "b", """{"n":4}""")
        db.set("t", "b", """{"n":5}""")
        val all = parse(db.getAll("t"))
        assertEquals(3, all.size)
        assertEquals(mapOf("n" to 3), all["a"])
        assertEquals(mapOf("n" to 5), all["b"])
        val rows = Buff.parse(db.getAllRows("t").toByteArray()) as List<Map<String, Any?>>
        assertEquals("red", rows.single { it["id"] == "a" }["tag"])
        assertTrue(db.exists("t", "b"))
        db.del("t", "b")
        assertFalse(db.exists("t", "b"))
        db.delAll("t")
        // Once emptied, the table's getAll gives an empty JSON object.
        assertEquals("{}", db.getAll("t"))
        db.dropTable("t")
        assertFalse(parse(db.getMetadata()).let { it["data"] as Map<String, Any> }.containsKey("t"))
    }

    @Test
    fun sqlWithParameters() {
        db.createTable("t", null)
        assertEquals(0, parse(db.execute("Insert Into t (id, data) Values (?, ?)", params("a", "x")))["rc"])
        val expected = listOf(mapOf("id" to "a", "data" to "x"))
        assertEquals(expected, parse(db.retrieve("Select id, data From t Where id = ?", params("a")))["data"])
        assertEquals(expected, parse(db.retrieveRows("Select id, data From t Where data = ?", params("x")))["data"])
    }

    @Test
    fun sequenceMetadataAndTransaction() {
        // Successive nextSeq calls are expected to differ by one.
        val first = (parse(db.nextSeq())["data"] as Number).toLong()
        assertEquals(first + 1, (parse(db.nextSeq())["data"] as Number).toLong())
        db.createTable("t", arrayOf("tag"))
        // Columns come back in table order: the two fixed ones, then the extra.
        assertEquals(listOf("id", "data", "tag"), (parse(db.getMetadata())["data"] as Map<String, Any>)["t"])
        db.beginTxn()
        db.add("t", "a", "1")
        db.commitTxn()
        assertTrue(db.exists("t", "a"))
    }

    @Test
    fun callsOnAMissingTableReportTheError() {
        assertEquals("", db.get("none", "a"))
        // The failed get answers "" and shows SQLite's "no such table" message as a toast.
        assertTrue(toast()!!.contains("no such table"))
        val rslt = parse(db.retrieve("Select * From none", params()))
        // retrieve reports the failure as Rslt.ex does: rc -1 with the message.
        assertEquals(-1, rslt["rc"])
        assertTrue((rslt["msg"] as String).contains("no such table"))
    }
}
