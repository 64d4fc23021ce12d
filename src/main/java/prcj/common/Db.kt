/*
 * Wraps one SQLite file whose tables are made on demand, each keyed by a text id with a data
 * column of Buff text. Methods take the table name and build SQL around it, and readCursor turns
 * any query into a list of column maps. Tbl fixes one table name and converts items to and from
 * Buff text.
 */
package prcj.common

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/** The app's database: tables of id, data (an item's Buff text) and extra text columns. */
class Db(val context: Context) : SQLiteOpenHelper(context, "prcj.db", null, 1) {
    /**
     * Version 1 has no schema and no upgrade steps; every table comes from createTable.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun createTable(tname: String) = createTable(tname, arrayOf())

    fun createTable(tname: String, extraCols: Array<String>) {
        // Extra columns are all text: arrayOf("tag") gives ", tag text", so the table gets id,
        // data and tag.
        val cols = extraCols.joinToString("") { ", $it text" }
        execute("Create Table If Not Exists $tname (id text Primary Key, data text$cols)")
    }

    fun dropTable(tname: String) = execute("Drop Table $tname")

    fun exists(tname: String, id: String): Boolean =
        readableDatabase.rawQuery("Select 1 From $tname Where id = ?", arrayOf(id)).use { it.moveToFirst() }

    /**
     * A missing row and a null data both come back as "", which Tbl.getAsMap reads as no item.
     */
    fun getAsStr(tname: String, id: String): String =
        readableDatabase.rawQuery("Select data From $tname Where id = ?", arrayOf(id))
            .use { if (it.moveToFirst()) it.getString(0) ?: "" else "" }

    fun getAll(tname: String): HashMap<String, Any?> {
        val all = HashMap<String, Any?>()
        readableDatabase.rawQuery("Select id, data From $tname", null).use {
            // Rows with null data map to null; the others are parsed from Buff text and keyed by
            // id.
            while (it.moveToNext()) all[it.getString(0)] = it.getString(1)?.let { d -> Buff.parse(d.toByteArray()) }
        }
        return all
    }

    fun getAllRows(tname: String) = retrieveRows("Select * From $tname", arrayOf())

    fun add(tname: String, id: String?, data: String) {
        val values = ContentValues()
        // A null id gets a fresh random UUID. An id already present makes insertOrThrow throw.
        values.put("id", id ?: UUID.randomUUID().toString())
        values.put("data", data)
        writableDatabase.insertOrThrow(tname, null, values)
    }

    /**
     * Changes only data, so extra columns keep their values; an unknown id changes nothing.
     */
    fun set(tname: String, id: String, data: String) = execute("Update $tname Set data = ? Where id = ?", data, id)

    fun put(tname: String, id: String, data: String) {
        // Checks and then writes in two steps; beginTxn and commitTxn can group them.
        if (exists(tname, id)) set(tname, id, data) else add(tname, id, data)
    }

    fun del(tname: String, id: String) = execute("Delete From $tname Where id = ?", id)

    fun delAll(tname: String) = execute("Delete From $tname")

    fun execute(sql: String, vararg args: Any?) = writableDatabase.execSQL(sql, args)

    fun retrieveRows(sql: String, args: Array<String>) = readCursor(readableDatabase.rawQuery(sql, args))

    /** Each table with the names of its columns. */
    fun getMetadata(): HashMap<String, Any> {
        val meta = HashMap<String, Any>()
        val tables = retrieveRows("Select name From sqlite_master Where type = 'table' And name Not Like 'sqlite%' And name != 'android_metadata'", arrayOf())
        for (t in tables) {
            val name = t["name"] as String
            // table_info yields one row per column in table order, and its name field holds the
            // column's name.
            meta[name] = retrieveRows("Pragma table_info($name)", arrayOf()).map { it["name"] }
        }
        return meta
    }

    fun beginTxn() = writableDatabase.beginTransaction()

    /**
     * Must follow beginTxn on the same thread. Without setTransactionSuccessful, endTransaction
     * would roll the writes back.
     */
    fun commitTxn() {
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
    }

    fun getTbl(name: String) = Tbl(this, name)

    companion object {
        /** The rows of a query, each a map of column name to value; closes the cursor. */
        fun readCursor(c: Cursor): ArrayList<HashMap<String, Any?>> {
            val rows = ArrayList<HashMap<String, Any?>>()
            c.use {
                while (it.moveToNext()) {
                    val row = HashMap<String, Any?>()
                    for (i in 0 until it.columnCount) {
                        // SQLite's stored type picks the value: integers become Long, reals
                        // Double, blobs ByteArray and text String.
                        row[it.getColumnName(i)] = when (it.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> it.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> it.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> it.getBlob(i)
                            else -> it.getString(i)
                        }
                    }
                    rows.add(row)
                }
            }
            return rows
        }
    }
}

/** One table of the Db, with items as maps. */
class Tbl(val db: Db, val name: String) {
    fun exists(id: String) = db.exists(name, id)

    /**
     * Null when the row is missing or its data is empty; otherwise the data must parse to a JSON
     * object.
     */
    @Suppress("UNCHECKED_CAST")
    fun getAsMap(id: String): HashMap<String, Any>? =
        db.getAsStr(name, id).takeIf { it.isNotEmpty() }?.let { Buff.parse(it.toByteArray()) as HashMap<String, Any> }

    fun put(id: String, item: Map<String, Any?>) = db.put(name, id, Buff.stringify(item))
}

/** The app's one Db. */
fun Context.getDb(): Db = (applicationContext as Appl).db
